/*
 * Shows the user's past top-ups, fetched from the server and filtered locally by outcome. loadData
 * posts to the list endpoint and parses the JSON array with Gson into mAllRecargas, or shows the
 * server's error message. filterData then copies the matching entries into mRecargas according to
 * the segment held in mTipoSelected. The list adapter reads only mRecargas, so each new fetch or
 * segment change goes through filterData and then a data-changed notification. Swiping a row
 * offers one action, which opens NuevaRecargaActivity pre-filled with that top-up's data and
 * closes this screen.
 */
package com.synerio.recargadobleacuba.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuAdapter;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.model.Recarga;
import com.synerio.recargadobleacuba.utils.ClientUtils;
import com.synerio.recargadobleacuba.utils.Constants;
import com.synerio.recargadobleacuba.utils.GsonServerDateAdapter;
import com.synerio.recargadobleacuba.utils.JSONUtils;
import com.synerio.recargadobleacuba.utils.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public class MisRecargasActivity extends TabbarActivity {

    /**
     * Filtered rows the adapter shows. filterData assigns a new list here rather than editing the
     * old one, and the adapter reads the field on every call, so it always sees the latest list.
     */
    private List<Recarga> mRecargas = new ArrayList<Recarga>();
    /**
     * Full server result. It stays null until the first successful parse, and filterData leaves
     * the list empty and the empty-state view untouched while it is null.
     */
    private List<Recarga> mAllRecargas = null;
    private SegmentedGroup mTipoRecarga;
    /**
     * Segment filter: 0 shows all rows, 1 shows rows whose result is 1, and 2 shows rows whose
     * result is null or 0.
     */
    private Integer mTipoSelected = 0;
    private SwipeMenuListView mTableView;
    private View mTableViewEmpty;
    private ImageView mHeaderImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mis_recargas);

        setupActivity();

        mHeaderImage = (ImageView) findViewById(R.id.header_image);
        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull2refresh);
        // A pull-to-refresh reloads without the blocking "Cargando..." status. Both the response
        // handler and the error handler stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadData(false);
            }
        });

        mTableView = (SwipeMenuListView) findViewById(R.id.table_view);
        mTableView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return mRecargas.size();
            }

            @Override
            public Object getItem(int position) {
                return mRecargas.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so a layout is inflated only when there is no convertView.
                // Every field below is written on every call, for example the coupon text is
                // cleared and the badge hidden, so no value carries over from an earlier row.
                View result = convertView;
                if (result == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    result = inflater.inflate(R.layout.cell_recarga, parent, false);
                }

                TextView date = (TextView) result.findViewById(R.id.recarga_date);
                TextView price = (TextView) result.findViewById(R.id.recarga_price);
                TextView number = (TextView) result.findViewById(R.id.recarga_number);
                TextView name = (TextView) result.findViewById(R.id.recarga_name);
                TextView cupon = (TextView) result.findViewById(R.id.recarga_cupon);
                View resultBg = result.findViewById(R.id.recarga_result_bg);
                TextView promocion = (TextView) result.findViewById(R.id.recarga_promocion);
                TextView value = (TextView) result.findViewById(R.id.recarga_value);
                TextView currency = (TextView) result.findViewById(R.id.recarga_currency);

                Recarga r = mRecargas.get(position);
                Log.i(Constants.LOG_TAG, "R: " + r);

                // Shows the creation date as day/month/year with a 24-hour time, in the device's
                // local time zone.
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
                fmt.setTimeZone(TimeZone.getDefault());
                Log.d(Constants.LOG_TAG, "Local timezone: " + TimeZone.getDefault());
                Log.d(Constants.LOG_TAG, "Server date: " + r.getCreation_date());

                date.setText(fmt.format(r.getCreation_date()));
                // Swaps the decimal point for a comma, so a retail price of 10.5 renders as
                // "10,5€".
                price.setText((r.getRetail_price() + "€").replace('.', ','));
                number.setText(r.getNumber());
                name.setText(r.getName());

                if (!JSONUtils.isNull(r.getPromotion_extra_other()) && r.getPromotion_extra_other() != null && r.getPromotion_extra_other().length() > 0) {
                    cupon.setText(r.getPromotion_extra_other());
                } else {
                    cupon.setText("");
                }

                // A result of 1 gets the green circle. Any other value, including null, gets the
                // blue one.
                if (r.getResult() != null && 1 == r.getResult()) {
                    ViewUtils.setBackground(resultBg, getResources().getDrawable(R.drawable.circle_green));
                } else {
                    ViewUtils.setBackground(resultBg, getResources().getDrawable(R.drawable.circle_blue));
                }

                // The displayed amount depends on the promotion fields, and promotion takes
                // precedence over promotion_extra. With promotion 1, a value of 10 shows as 20
                // with a "2x1" badge. Otherwise a promotion_extra of 5 on a value of 10 shows 15
                // with "+5". With neither, the value shows as is and the badge is hidden.
                if (r.getPromotion() != null && 1 == r.getPromotion()) {
                    promocion.setText("2x1");
                    promocion.setVisibility(View.VISIBLE);
                    value.setText("" + (r.getValue().intValue() * 2));
                    currency.setText(r.getCurrency());
                } else if (r.getPromotion_extra() != null && r.getPromotion_extra().intValue() > 0) {
                    promocion.setText("+"+r.getPromotion_extra());
                    promocion.setVisibility(View.VISIBLE);
                    value.setText(""+(r.getValue().intValue()+r.getPromotion_extra().intValue()));
                    currency.setText(r.getCurrency());
                } else {
                    promocion.setText("");
                    promocion.setVisibility(View.GONE);
                    value.setText("" + (r.getValue().intValue() * 1));
                    currency.setText(r.getCurrency());
                }
                // The last row shows separator2 instead of separator. Both branches set both views
                // because a recycled row may have been last before.
                if (position == mRecargas.size()-1) {
                    result.findViewById(R.id.separator).setVisibility(View.GONE);
                    result.findViewById(R.id.separator2).setVisibility(View.VISIBLE);
                } else {
                    result.findViewById(R.id.separator).setVisibility(View.VISIBLE);
                    result.findViewById(R.id.separator2).setVisibility(View.GONE);
                }

                return result;
            }
        });
        // There is only one swipe action, so the tapped row's position is enough and the menu
        // index is not checked.
        mTableView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
                Recarga r = mRecargas.get(position);
                Log.d(Constants.LOG_TAG, "Selected recarga: " + r);
                recargar_otravez(r);
                return false;
            }
        });
        // Builds the same single "Volver a recargar" action for every row. Its width is 90dp
        // converted to pixels with dp2px.
        mTableView.setMenuCreator(new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem menuItem = new SwipeMenuItem(getApplicationContext());

                menuItem.setBackground(R.color.recargadobleacuba_cubacel);
                menuItem.setWidth(dp2px(90));
                menuItem.setTitle("Volver a recargar");
                menuItem.setTitleSize(18);
                menuItem.setTitleColor(Color.WHITE);

                menu.addMenuItem(menuItem);
            }
        });
        mTableViewEmpty = findViewById(R.id.table_view_empty);

        mTipoRecarga = (SegmentedGroup) findViewById(R.id.tipo_recarga);
        mTipoRecarga.setTintColor(Color.WHITE, getResources().getColor(R.color.recargadobleacuba));
        // Changing the segment re-filters the data already loaded and sends no new request.
        mTipoRecarga.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.tipo_2) {
                    mTipoSelected = 2;
                } else if (checkedId == R.id.tipo_1) {
                    mTipoSelected = 1;
                } else if (checkedId == R.id.tipo_0) {
                    mTipoSelected = 0;
                }
                Log.d(Constants.LOG_TAG, "NEw selected: " + String.valueOf(mTipoSelected));
                filterData();
            }
        });
        // Starts on the "all" segment. If this fires the listener before any data has arrived,
        // filterData copes because mAllRecargas is still null.
        mTipoRecarga.check(R.id.tipo_0);

        // The first load shows the blocking status message; later pull-to-refresh loads do not.
        loadData(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // While the status view is visible, no exit prompt is shown.
        if (getStatusView().getVisibility() == View.VISIBLE) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Atención")
                .setMessage("¿Deseas salir de la aplicación?")
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MisRecargasActivity.this.finish();
                    }
                })
                .setNegativeButton("No", null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }

    /**
     * Sends a POST with an empty body and the client headers. A response containing an error
     * object shows that message. Any other response must be a JSON array of top-ups, and a parsing
     * failure shows a generic message. A network failure shows a different message. Every path
     * clears the status view and the refresh spinner.
     */
    private void loadData(Boolean showLoading) {
        if (showLoading) {
            prepareToSend("Cargando...");
        }
        String api = Constants.kRDC_S + "client_misrecargas.php";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, api,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        receivedOk();
                        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.pull2refresh);
                        swipe.setRefreshing(false);
                        Log.d(Constants.LOG_TAG, "Response: " + response);
                        String statusError = "Error";
                        String statusMsg = "En estos momentos no podemos atender su petición. Inténtelo de nuevo más tarde.";
                        try {
                            // The error case is detected by a plain substring search for the
                            // quoted key, not by parsing. Only then is the body read as a JSON
                            // object.
                            if (response.indexOf("\"error\"") != -1) {
                                JSONObject jObj = new JSONObject(response);
                                new AlertDialog.Builder(MisRecargasActivity.this)
                                        .setTitle(statusError)
                                        .setMessage(jObj.getString("error"))
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            } else {
                                // GsonServerDateAdapter handles the Date fields, which includes
                                // the creation date shown in each row.
                                Gson gson = new GsonBuilder()
                                        .registerTypeAdapter(Date.class, new GsonServerDateAdapter())
                                        .create();
                                // The anonymous TypeToken subclass keeps the generic List<Recarga>
                                // type, so Gson builds Recarga objects instead of generic maps.
                                mAllRecargas = gson.fromJson(response, new TypeToken<List<Recarga>>() {
                                }.getType());
                                Log.d(Constants.LOG_TAG, "Recargas: " + String.valueOf(mAllRecargas));
                                filterData();
                            }
                        } catch (Exception e) {
                            new AlertDialog.Builder(MisRecargasActivity.this)
                                    .setTitle(statusError)
                                    .setMessage(statusMsg)
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        receivedOk();
                        SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.pull2refresh);
                        swipe.setRefreshing(false);
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        new AlertDialog.Builder(MisRecargasActivity.this)
                                .setTitle("Error")
                                .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // No form fields are sent. The request relies only on the headers from
                // ClientUtils.
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(Constants.LOG_TAG, "Header: " + headers);
                return headers;
            }
        };
        // Tags the request with this activity's class name, which lets RequestQueue.cancelAll(tag)
        // select this screen's requests.
        stringRequest.setTag(this.getClass().getName());
        // 0 ms initial timeout with Volley's default retry count (one retry) and backoff (1.0, so the
        // timeout does not grow between attempts).
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(stringRequest);
    }

    /**
     * Starts a new top-up with this one's name, number, price and coupon, then closes this screen
     * with no transition animation. The coupon is passed only when it is non-empty.
     */
    private void recargar_otravez(Recarga r) {
        Intent i = new Intent(MisRecargasActivity.this, NuevaRecargaActivity.class);
        Bundle data = new Bundle();
        data.putString("name", r.getName());
        data.putString("mobile", r.getNumber());
        // intValue truncates, so a retail price of 10.5 is passed as "10".
        data.putString("retail_price", ""+r.getRetail_price().intValue());
        if (!JSONUtils.isNull(r.getCupon()) && r.getCupon() != null && r.getCupon().length() > 0) {
            data.putString("cupon", r.getCupon());
        }
        i.putExtras(data);
        startActivity(i);
        finish();
        // The transition override runs after startActivity and finish, so neither the opening nor
        // the closing screen animates.
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    /**
     * Rebuilds mRecargas from mAllRecargas using mTipoSelected, then tells the wrapped BaseAdapter
     * to redraw. The SwipeMenuListView adapter wraps the one set in onCreate, which is why it is
     * unwrapped here.
     */
    private void filterData() {
        Log.d(Constants.LOG_TAG, "Selected: " + mTipoSelected);
        mRecargas = new ArrayList<Recarga>();
        if (mAllRecargas != null) {
            for (Recarga r : mAllRecargas) {
                if (mTipoSelected == 2) {
                    if (r.getResult() == null || r.getResult() == 0) {
                        mRecargas.add(r);
                    }
                } else if (mTipoSelected == 1) {
                    if (r.getResult() != null && 1 == r.getResult()) {
                        mRecargas.add(r);
                    }
                } else {
                    // todos
                    mRecargas.add(r);
                }
            }
            // Whether the empty placeholder shows depends on the size of the full server list, not
            // on the filtered list.
            if (mAllRecargas.size() == 0) {
                mTableViewEmpty.setVisibility(View.VISIBLE);
                mTableView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            } else {
                mTableViewEmpty.setVisibility(View.INVISIBLE);
                mTableView.setBackgroundColor(getResources().getColor(android.R.color.white));
            }
        }
        ((BaseAdapter) ((SwipeMenuAdapter) mTableView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    /**
     * Converts dp to pixels and rounds half up. At density 1.33, 90dp gives 119.7 + 0.5 = 120.2,
     * which truncates to 120.
     */
    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
