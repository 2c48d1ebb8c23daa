/*
 * Fragment of Promociones2Activity that lists the promotions fetched from client_promos.php. Each
 * time its view is made, it shows the host's overlay and posts the request. The reply either
 * becomes an error dialog or replaces the contents of mPromos, which backs the adapter, and
 * openKeptPromo may then jump to one promotion. A row tap, or that kept id, opens a
 * PromoDetailFragment through the host's replaceFragment.
 */
package com.synerio.recargadobleacuba.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.activities.Promociones2Activity;
import com.synerio.recargadobleacuba.model.Promo;
import com.synerio.recargadobleacuba.utils.ClientUtils;
import com.synerio.recargadobleacuba.utils.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The promotions of client_promos.php; a tap opens one, as does a promo_id kept by the launch. */
public class PromosFragment extends Fragment {

    /**
     * Dialog text for any failure the server does not explain, such as network errors and replies
     * that cannot be parsed.
     */
    private static final String UNAVAILABLE = "En estos momentos no podemos atender su petición. Inténtelo de nuevo más tarde.";

    /**
     * The same list object the adapter was given, so it is only cleared and refilled, never
     * replaced; notifyDataSetChanged then redraws the rows.
     */
    private final List<Promo> mPromos = new ArrayList<>();
    private ArrayAdapter<Promo> mAdapter;

    public static PromosFragment newInstance() {
        return new PromosFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_promos, container, false);
        ListView list = (ListView) view.findViewById(R.id.promos_list);
        // The empty view also shows while loading and after an error, since the list is empty
        // then.
        list.setEmptyView(view.findViewById(R.id.promos_empty));
        // With R.id.promo_title as the text view, super.getView writes each Promo's toString
        // there. getView below overwrites it with the title and also fills promo_text.
        mAdapter = new ArrayAdapter<Promo>(getActivity(), R.layout.cell_promo, R.id.promo_title, mPromos) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(R.id.promo_title)).setText(mPromos.get(position).getTitle());
                ((TextView) row.findViewById(R.id.promo_text)).setText(mPromos.get(position).getText());
                return row;
            }
        };
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                showPromo(mPromos.get(position));
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        promociones().navigateUp(false);
        // Runs each time the view is made, so a list whose view is rebuilt fetches the promotions
        // again.
        loadPromos();
    }

    private Promociones2Activity promociones() {
        return (Promociones2Activity) getActivity();
    }

    private void showPromo(Promo promo) {
        promociones().replaceFragment(PromoDetailFragment.newInstance(promo), false);
    }

    private void loadPromos() {
        promociones().prepareToSend("Cargando promociones...");
        StringRequest request = new StringRequest(Request.Method.POST, Constants.kRDC_S + "client_promos.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both listeners hide the overlay before anything else, so a later parse
                        // failure still leaves it hidden.
                        promociones().receivedOk();
                        Log.d(Constants.LOG_TAG, "Promos: " + response);
                        try {
                            // Any body that contains the quoted word error is treated as an error
                            // object. If that body cannot be read as a JSON object, the
                            // JSONException falls to the catch and UNAVAILABLE is shown instead.
                            if (response.indexOf("\"error\"") != -1) {
                                showError(new JSONObject(response).getString("error"));
                                return;
                            }
                            // A body that is the JSON text null gives a null list, so addAll
                            // throws and the catch shows UNAVAILABLE. An empty array empties the
                            // list and brings up the empty view.
                            List<Promo> promos = new Gson().fromJson(response, new TypeToken<List<Promo>>() {
                            }.getType());
                            mPromos.clear();
                            mPromos.addAll(promos);
                            mAdapter.notifyDataSetChanged();
                            // Runs only after a successful load, so a kept promo_id is matched
                            // against the fresh list.
                            openKeptPromo();
                        } catch (Exception e) {
                            Log.e(Constants.LOG_TAG, e.getLocalizedMessage(), e);
                            showError(UNAVAILABLE);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        promociones().receivedOk();
                        Log.d(Constants.LOG_TAG, "Error: " + error);
                        showError(UNAVAILABLE);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return ClientUtils.clientHeaders();
            }
        };
        // Tagged with the host's class name, so TabbarActivity.onStop on that host cancels it.
        request.setTag(Promociones2Activity.class.getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        promociones().getRequestQueue().add(request);
    }

    /** Opens, once, the promotion whose id the launch screen kept after a notification open. */
    private void openKeptPromo() {
        // The file name is the package name taken from clientInfo, which also creates and saves a
        // device id if none exists yet.
        SharedPreferences prefs = getActivity().getSharedPreferences(ClientUtils.clientInfo().get("app"), Context.MODE_PRIVATE);
        String promoId = prefs.getString("promo_id", null);
        if (promoId == null) {
            return;
        }
        // Removed before the search, so the id is used up even when no promo matches, and it never
        // reopens on a later load.
        prefs.edit().remove("promo_id").apply();
        for (Promo promo : mPromos) {
            // Compared as text, and the first promo with an equal id wins.
            if (promoId.equals(promo.getId())) {
                showPromo(promo);
                return;
            }
        }
    }

    private void showError(String message) {
        new AlertDialog.Builder(getActivity())
                .setTitle("Error")
                .setMessage(message)
                .setNeutralButton("Aceptar", null)
                .setIcon(android.R.drawable.ic_dialog_info)
                .show();
    }
}
