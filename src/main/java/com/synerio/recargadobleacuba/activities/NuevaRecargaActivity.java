/*
 * Runs the whole top-up purchase screen: it loads prices and payment methods, checks a name and
 * mobile number, creates an order, may collect cardholder details and a card photo, shows a
 * summary that includes any payment-method fee, then hosts the payment in a WebView and shows an
 * OK or KO result. The steps are stacked panels (more info, details, payment, results) that are
 * brought to the front and slid in or out, and nuevarecarga_back closes them in reverse order.
 * Each server step is a Volley request whose success handler starts the next step, and mOrderData
 * collects the replies along the way.
 */
package com.synerio.recargadobleacuba.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.model.Order;
import com.synerio.recargadobleacuba.model.PaymentMethod;
import com.synerio.recargadobleacuba.model.Price;
import com.synerio.recargadobleacuba.utils.ClientUtils;
import com.synerio.recargadobleacuba.utils.Constants;
import com.synerio.recargadobleacuba.utils.ViewUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.synerio.recargadobleacuba.utils.Constants.LOG_TAG;

/**
 * Volley delivers responses on the main thread, so the handlers below read and write fields and
 * views directly. Every request opens with prepareToSend and each of its response, error and
 * exception paths calls receivedOk, so the two calls stay paired.
 */
public class NuevaRecargaActivity extends TabbarActivity {
    private ScrollView mDetailsView;
    private ScrollView mMoreInfoView;
    private ScrollView mResultKOView;
    private ScrollView mResultOKView;
    private View mPaymentView;
    private Button mResultOKButtonNuevaRecarga;
    private Button mResultOKButtonValorarApp;
    private Button mResultOKButtonCompartirApp;
    private Button mResultKOButtonVolverIntentar;
    private ImageButton mButtonBack;
    private ImageView mResultOKHeaderImage;
    private ImageView mResultKOHeaderImage;
    /**
     * Info object from the price-list reply. Only its "msg" entry is read, and it is shown in a
     * dialog when prices load.
     */
    private Map<String, Object> mInfo = new HashMap<>();
    /**
     * Price rows in server order. Spinner positions index straight into this list, so it is only
     * replaced in the same step that builds a new CantidadSpinnerAdapter.
     */
    private List<Price> mPrices = new ArrayList<>();
    private ImageView mNuevaRecargaHeaderImage;
    private TextView mNuevaRecargaFooter;
    private EditText mNuevaRecargaTextFieldNombre;
    private EditText mNuevaRecargaTextFieldCelular;
    private EditText mNuevaRecargaTextFieldCupon;
    private Spinner mNuevaRecargaComboCantidad;
    private Spinner mNuevaRecargaComboFormaPago;
    private WebView mNuevaRecargaWebViewPriceList;
    /**
     * Payment methods in server order. Spinner positions index this list in the same way as
     * mPrices.
     */
    private List<PaymentMethod> mPaymentMethods = new ArrayList<>();
    private Button mNuevaRecargaButtonRecargar;
    private Button mNuevaRecargaButtonContacto;

    private ImageView mDetailsHeaderImage;
    private TextView mDetailsLabelNombre;
    private TextView mDetailsLabelCelular;
    private TextView mDetailsLabelCupon;
    private TextView mDetailsLabelRecibe;
    private TextView mDetailsLabelPaga;
    private View mDetailsContainerCupon;
    private View mDetailsContainerSeparator;
    private Button mDetailsButtonPagar;

    private WebView mPaymentWebView;
    private Button mPaymentButtonAceptarCerrar;
    private Button mPaymentButtonCancelar;

    /**
     * Payment method currently picked in the spinner. Its type and fee set the amount shown on the
     * details panel, and its id is sent by details_savePaymentMethod.
     */
    private PaymentMethod mFormaPago;

    /**
     * Set by nuevarecarga_setCompleted. A true value goes together with a freshly reset form and a
     * new Order.
     */
    private Boolean mCompleted = Boolean.FALSE;
    /**
     * Last payment outcome. It is written when the OK or KO panel starts to appear.
     */
    private Boolean mPaymentResult = Boolean.FALSE;
    /**
     * Two-phase flag for the payment panel's right button. It is false while the terms page shows
     * and true once the order form has been loaded, after which the same button ends the payment.
     */
    private Boolean mTermsAccepted = Boolean.FALSE;

    private ImageView mMoreInfoHeaderImage;
    private EditText mMoreInfoTextFieldTitular;
    private EditText mMoreInfoTextFieldEmail;
    private EditText mMoreInfoTextFieldRepiteEmail;
    private EditText mMoreInfoTextFieldCode;
    private View mMoreInfoCodeRow;
    private View mMoreInfoCodeRowSeparator;
    /**
     * True once the server has asked for a verification code. It makes the code field mandatory
     * and adds "code" to the more-info request.
     */
    private Boolean mMoreInfoCodeRequired = Boolean.FALSE;
    /**
     * Set from the order reply's "card-image" entry, which must be exactly "1". Together with
     * mMoreInfoCodeRequired it makes Continuar ask for a card photo before sending.
     */
    private Boolean mMoreInfoImageRequired = Boolean.FALSE;
    private Button mMoreInfoButtonContinuar;

    /**
     * Receives activity results for the share dialog. onActivityResult forwards every result to it
     * before handling its own request codes.
     */
    private CallbackManager mCallbackManager;
    private ShareDialog mShareDialog;

    /**
     * Order being built. The form fills in name, mobile, coupon and top-up value (a price id), and
     * its session value feeds the headers and cookie of the order and more-info requests.
     */
    private Order mOrder;
    /**
     * String map built from mOrder.postData plus the server replies (id, descriptions, tpv,
     * payment fields). Later steps, analytics and the generated payment form all read from it.
     */
    private Map<String, String> mOrderData;
    /**
     * One-time prefill taken from the launching intent. It is applied after prices load and then
     * set back to null.
     */
    private Map<String, String> mRechargeAgainData;
    /**
     * Path of the card photo file, or null when there is none. The more-info getBody attaches it,
     * and deleteCardImage removes it.
     */
    private String mImagePath;

    /**
     * Holds the payment result marker, "finalizada?r=OK" or "finalizada?r=KO", and stays null
     * while the result is unknown. details_pagar resets it for each payment.
     */
    private String mPaymentUrl;

    /**
     * Reads the page HTML that onPageFinished logs with a MAGIC prefix and looks in it for the
     * ?r=OK or ?r=KO result markers.
     */
    private class PaymentWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            Log.d(LOG_TAG, "ConsoleMessage: " + message.message());
            // Only messages from the injected dump are handled and consumed by returning true. All
            // other console messages return false, so default handling still applies.
            if (message.message().startsWith("MAGIC")) {
                // A dump that contains AUTHOR_INNER comes from the locally built form page, which
                // carries that marker in its meta tag, so it is never read as a result page. On a
                // match the right button becomes Cerrar, and the next press of it lets
                // navigator_right finish with payment_ok or payment_ko.
                if (message.message().indexOf(AUTHOR_INNER) == -1 && message.message().indexOf("?r=OK") != -1) {
                    Log.d(LOG_TAG, "Found OK URL!");
                    mPaymentButtonAceptarCerrar.setText("Cerrar");
                    mPaymentUrl = "finalizada?r=OK";
                } else if (message.message().indexOf(AUTHOR_INNER) == -1 && message.message().indexOf("?r=KO") != -1) {
                    Log.d(LOG_TAG, "Found KO URL!");
                    mPaymentButtonAceptarCerrar.setText("Cerrar");
                    mPaymentUrl = "finalizada?r=KO";
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Shows page loads on the status overlay and ends the payment as soon as a navigation reveals
     * the result.
     */
    private class PaymentWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Paired with receivedOk in onPageFinished, so every page load shows and then clears
            // the busy message.
            prepareToSend("Cargando...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            receivedOk();
            Log.d(LOG_TAG, "WebViewClient.WebView finished: " + url);
            // Dump the page HTML to the console so PaymentWebChromeClient can inspect it
            view.loadUrl("javascript:console.log('MAGIC'+document.getElementsByTagName('html')[0].innerHTML);");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(LOG_TAG, "WebView load url: " + url);
            // Any URL containing ?r=OK or ?r=KO fixes the outcome. A marker already set by the
            // console scan also counts, so the first navigation after the scan ends the payment.
            if (url.indexOf("?r=OK") != -1) {
                Log.d(LOG_TAG, "Found OK URL!");
                mPaymentUrl = "finalizada?r=OK";
            } else if (url.indexOf("?r=KO") != -1) {
                Log.d(LOG_TAG, "Found KO URL!");
                mPaymentUrl = "finalizada?r=KO";
            }
            // Returning true keeps the WebView from loading the result page itself; the panel
            // slides away instead.
            if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=OK") != -1) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentOK"); }}, mOrderData, mOrder);
                // The charged amount is the description text before the euro sign, so "20€" gives
                // 20. The id and top_up_value entries must parse as integers here.
                String tmp = mOrderData.get("retail_price_description");
                String retail_price_description = tmp.substring(0, tmp.indexOf("€"));
                analytics_charge(new Integer(mOrderData.get("id")), new Integer(mOrderData.get("top_up_value")), new Float(retail_price_description), "EUR", mOrderData.get("mobile"), mOrderData);
                payment_ok();
                return true;
            } else if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=KO") != -1) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentKO"); }}, mOrderData, mOrder);
                payment_ko();
                return true;
            }
            // No marker is known yet, so the WebView loads the page normally.
            return false;
        }
    }

    /**
     * Request codes that onActivityResult uses to tell the contact picker and the camera apart.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private static final int TAKE_PHOTO_RESULT = 1002;

    /**
     * Marker placed in the generated payment page through the AUTHOR meta tag. It lets the console
     * scan tell that page apart from the gateway's pages.
     */
    private static final String AUTHOR_INNER = "local.topup-shop.example";
    private static final String AUTHOR = "<meta http-equiv=\"author\" content=\"" + AUTHOR_INNER +"\">";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before setupActivity and before the view lookups below.
        // setupFacebook must run before any onActivityResult call, because that method uses
        // mCallbackManager straight away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_recarga);
        setupActivity();
        setupFacebook();

        // Only non-null string extras are kept. nuevarecarga_updateFromData applies them once the
        // price list has arrived, because it has to search mPrices.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mRechargeAgainData = new HashMap<>();
            if (extras.getString("name") != null) mRechargeAgainData.put("name", extras.getString("name"));
            if (extras.getString("mobile") != null) mRechargeAgainData.put("mobile", extras.getString("mobile"));
            if (extras.getString("cupon") != null) mRechargeAgainData.put("cupon", extras.getString("cupon"));
            if (extras.getString("top_up_value") != null) mRechargeAgainData.put("top_up_value", extras.getString("top_up_value"));
            if (extras.getString("retail_price") != null) mRechargeAgainData.put("retail_price", extras.getString("retail_price"));
            Log.d(LOG_TAG, "Found extras: " + mRechargeAgainData);
        }

        mDetailsView = (ScrollView) findViewById(R.id.nueva_recarga_details);
        mMoreInfoView = (ScrollView) findViewById(R.id.nueva_recarga_moreinfo);
        // Payment panel that holds the payment WebView and its left and right buttons.
        // nuevarecarga_back checks it first because it sits on top of every other panel.
        mPaymentView = findViewById(R.id.navigator_node);
        mResultKOView = (ScrollView) findViewById(R.id.nueva_recarga_ko);
        mResultOKView = (ScrollView) findViewById(R.id.nueva_recarga_ok);

        mButtonBack = (ImageButton) findViewById(R.id.button_back);
        mButtonBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Log.d(LOG_TAG, "mButtonBack.setOnClickListener");
                nuevarecarga_back();
            }
        });

        mNuevaRecargaHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_header_image);
        mNuevaRecargaFooter = (TextView) findViewById(R.id.nueva_recarga_footer);
        mNuevaRecargaTextFieldNombre = (EditText) findViewById(R.id.nueva_recarga_nombre);
        mNuevaRecargaTextFieldCelular = (EditText) findViewById(R.id.nueva_recarga_celular);
        mNuevaRecargaTextFieldCupon = (EditText) findViewById(R.id.nueva_recarga_cupon);

        mNuevaRecargaComboCantidad = (Spinner) findViewById(R.id.nueva_recarga_cantidad);
        // Touching a spinner hides the soft keyboard. Returning false lets the spinner still open
        // as usual.
        mNuevaRecargaComboCantidad.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });
        mNuevaRecargaComboCantidad.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Price ids are numeric strings. The order stores the id, not the amount, as its
                // top-up value, and nuevaRecargaWithData later passes it back so
                // nuevarecarga_updateFromData can match it against the ids.
                mOrder.setTop_up_value(Integer.valueOf(mPrices.get(pos).getId()));
                // The footer has three parts: the amount plus currency when the value is above 0,
                // the promotion text when promotion_extra_other is above 0, and a note when the
                // value is 0. For example, value 0 with a promotion text shows only the promotion
                // text followed by the no-main-balance note.
                mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(pos).getTop_up_value() > 0 ? "" + mPrices.get(pos).getTop_up_value() + mPrices.get(pos).getTop_up_currency() : "") + (mPrices.get(pos).getPromotion_extra_other() > 0 ? "" + mPrices.get(pos).getPromo_extra_other() : "") + (mPrices.get(pos).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
                Log.i(LOG_TAG, "Selected price: " + mPrices.get(pos) + " " + mNuevaRecargaFooter.getText());
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        mNuevaRecargaComboFormaPago = (Spinner) findViewById(R.id.nueva_recarga_formapago);
        mNuevaRecargaComboFormaPago.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hideKeyboard();
                return false;
            }
        });
        mNuevaRecargaComboFormaPago.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // The spinner position indexes mPaymentMethods directly, matching the
                // PaymentMethodSpinnerAdapter built from that same list.
                mFormaPago = mPaymentMethods.get(pos);
                Log.d(LOG_TAG, "Selected paymentmethod: " + mFormaPago);
                // Before an order exists there is no price to recompute. Once it exists, the
                // details "paga" label is refreshed each time the method changes.
                if (mOrderData != null) {
                    String tmp = mOrderData.get("retail_price_description");
                    Log.d(LOG_TAG, "Changing price: " + tmp);
                    // Drops the last character, the currency sign, so "20€" becomes 20.0.
                    Float retail_price = Float.valueOf(tmp.substring(0, tmp.length() - 1));
                    Float retail_price_with_fee;
                    // Type 1 methods add a proportional fee, with fee as a fraction: 20 with fee
                    // 0.025 gives 20 + 0.5 = 20.5. Other types pay the base price unchanged.
                    if (1 == mFormaPago.getType()) {
                        Float fee = mFormaPago.getFee();
                        Float fee_amount = retail_price * fee;
                        retail_price_with_fee = retail_price + fee_amount;
                    } else {
                        retail_price_with_fee = retail_price + 0f;
                    }
                    // At most two decimals are kept, and then any dot becomes a comma, so 20.5
                    // formatted as "20.5" is shown as 20,5€.
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(2);
                    String price_with_fee_description = decimalFormat.format(retail_price_with_fee) + "\u20ac";
                    price_with_fee_description = price_with_fee_description.replace('.', ',');
                    mDetailsLabelPaga.setText(price_with_fee_description);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        mNuevaRecargaWebViewPriceList = (WebView) findViewById(R.id.nueva_recarga_tarifas);
        mNuevaRecargaButtonRecargar = (Button) findViewById(R.id.nueva_recarga_recargar);
        mNuevaRecargaButtonRecargar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nuevarecarga_checkMobile();
            }
        });
        mNuevaRecargaButtonContacto = (Button) findViewById(R.id.nueva_recarga_contacto);
        mNuevaRecargaButtonContacto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("Contact", new HashMap<String, Object>() {{ put("Referer", "Recarga"); }}, mOrderData, mOrder);
                nuevarecarga_contact();
            }
        });

        mMoreInfoHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_moreinfo_header_image);
        mMoreInfoTextFieldTitular = (EditText) findViewById(R.id.nueva_recarga_moreinfo_titular);
        mMoreInfoTextFieldEmail = (EditText) findViewById(R.id.nueva_recarga_moreinfo_email);
        mMoreInfoTextFieldRepiteEmail = (EditText) findViewById(R.id.nueva_recarga_moreinfo_repiteemail);
        mMoreInfoTextFieldCode = (EditText) findViewById(R.id.nueva_recarga_moreinfo_code);
        mMoreInfoCodeRow = findViewById(R.id.nueva_recarga_moreinfo_code_row);
        mMoreInfoCodeRowSeparator = findViewById(R.id.nueva_recarga_moreinfo_code_row_separator);
        mMoreInfoButtonContinuar = (Button) findViewById(R.id.nueva_recarga_moreinfo_button_continuar);
        mMoreInfoButtonContinuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo is only asked for when both the verification code and a card image are
                // required, which happens on the second more-info round. The camera result comes
                // back through onActivityResult and calls moreinfo_continuar again.
                if (mMoreInfoCodeRequired && mMoreInfoImageRequired) {
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle(mMoreInfoTextFieldTitular.getText().toString())
                            .setMessage("Haz una foto de la tarjeta que utilizarás para pagar donde se vea claramente que el nombre del titular es el que nos has indicado")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    pickPhoto();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    moreinfo_continuar();
                }
            }
        });

        mDetailsHeaderImage = (ImageView) findViewById(R.id.nueva_recarga_details_header_image);
        mDetailsLabelNombre = (TextView) findViewById(R.id.nueva_recarga_details_nombre);
        mDetailsLabelCelular = (TextView) findViewById(R.id.nueva_recarga_details_celular);
        mDetailsLabelCupon = (TextView) findViewById(R.id.nueva_recarga_details_cupon);
        mDetailsLabelRecibe = (TextView) findViewById(R.id.nueva_recarga_details_recibe);
        mDetailsLabelPaga = (TextView) findViewById(R.id.nueva_recarga_details_paga);
        mDetailsContainerCupon = findViewById(R.id.nueva_recarga_details_cupon_container);
        mDetailsContainerSeparator = findViewById(R.id.nueva_recarga_details_cupon_separator);
        mDetailsButtonPagar = (Button) findViewById(R.id.nueva_recarga_details_button_pagar);
        // Pagar posts the chosen payment method. A successful reply opens the payment panel
        // through details_pagar.
        mDetailsButtonPagar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                details_savePaymentMethod();
            }
        });

        mPaymentWebView = (WebView) findViewById(R.id.navigator_node_web_view);
        // JavaScript is needed both for the generated form's submit script and for the console
        // dump injected in onPageFinished.
        mPaymentWebView.getSettings().setJavaScriptEnabled(true);

        mPaymentWebView.getSettings().setDomStorageEnabled(true);


        mPaymentWebView.setWebChromeClient(new PaymentWebChromeClient());
        // Both clients act on activity state: they set mPaymentUrl, change the right button's
        // text, and end the payment through payment_ok or payment_ko.
        mPaymentWebView.setWebViewClient(new PaymentWebViewClient());
        mPaymentButtonAceptarCerrar = (Button)findViewById(R.id.navigator_node_right_button);
        // The right button runs the two-phase logic in navigator_right: first it accepts the
        // terms, then it closes the payment with its result.
        mPaymentButtonAceptarCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigator_right();
            }
        });
        mPaymentButtonCancelar = (Button)findViewById(R.id.navigator_node_left_button);
        // Cancelar is only visible before the terms are accepted. It closes the payment panel
        // without recording any result.
        mPaymentButtonCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentTermsCancel"); }}, mOrderData, mOrder);
                navigator_left();
            }
        });

        mResultOKHeaderImage = (ImageView) findViewById(R.id.recarga_ok_header_image);
        mResultOKButtonNuevaRecarga = (Button) findViewById(R.id.recarga_ok_button_nueva_recarga);
        // Starts a blank new top-up after a successful payment.
        mResultOKButtonNuevaRecarga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "RechargeAgainOK"); }}, mOrderData, mOrder);
                nuevarecarga_nuevaRecarga();
            }
        });
        mResultOKButtonCompartirApp = (Button) findViewById(R.id.recarga_ok_button_compartir);
        mResultOKButtonCompartirApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("Share", new HashMap<String, Object>() {{ put("Referer", "Recarga"); }}, mOrderData, mOrder);
                result_ok_compartir();
            }
        });
        mResultOKButtonValorarApp = (Button) findViewById(R.id.recarga_ok_button_valorar);
        mResultOKButtonValorarApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("Rate", new HashMap<String, Object>() {{ put("Referer", "Recarga"); }}, mOrderData, mOrder);
                result_ok_valorar();
            }
        });

        mResultKOHeaderImage = (ImageView) findViewById(R.id.recarga_ko_header_image);
        mResultKOButtonVolverIntentar = (Button) findViewById(R.id.recarga_ko_button_volver_intentar);
        // Retry reopens the screen prefilled with the same name, mobile, amount and coupon.
        mResultKOButtonVolverIntentar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "RecargeAgainKO"); }}, mOrderData, mOrder);
                nuevarecarga_rechargeAgain();
            }
        });

        // Starts with a fresh Order and an empty form. Prices are not loaded yet, so the footer
        // shows the generic prompt.
        nuevarecarga_setCompleted(Boolean.TRUE);

        // Prices are fetched last, once every view and listener exists, because the reply fills
        // the spinners, the footer and the price table.
        nuevarecarga_loadPriceList();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "NuevaRecarga.OnStart");
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "NuevaRecarga.onBackPressed");
        super.onBackPressed();
        // The base handler runs first. The panel closing in nuevarecarga_back then only runs while
        // getStatusView() is not visible.
        if (getStatusView().getVisibility() != View.VISIBLE) {
            nuevarecarga_back();
        }
    }

    /**
     * Only the more-info step is kept across recreation: the order, the string order data and
     * whether the code row was showing. Every other step restarts from the blank form.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while the more-info panel shows and the details panel above it is invisible.
        if (mMoreInfoView.getVisibility() == View.VISIBLE && mDetailsView.getVisibility() == View.INVISIBLE) {
            Log.d(LOG_TAG, "More info view!");
            savedInstanceState.putBoolean("moreinfo", true);
            savedInstanceState.putBoolean("moreinfocode", mMoreInfoCodeRow.getVisibility() == View.VISIBLE);
            savedInstanceState.putSerializable("order", mOrder);
            Bundle input_as_bundle = new Bundle();
            // Each order-data entry is copied as a string into a nested Bundle, because the map
            // itself is not stored.
            for (String key : mOrderData.keySet()) {
                input_as_bundle.putString(key, mOrderData.get(key));
            }
            savedInstanceState.putBundle("orderdata", input_as_bundle);
        }
        Log.d(LOG_TAG, "Current order: " + mOrder);
        Log.d(LOG_TAG, "Current order data: " + mOrderData);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the more-info panel from the saved flags and locks the holder and email fields
        // if the code row was showing. It then restores mOrder and mOrderData and reloads prices,
        // because after recreation the spinners start out empty.
        if (savedInstanceState.getBoolean("moreinfo")) {
            Log.d(LOG_TAG, "Restoring moreinfo view!");
            mButtonBack.setVisibility(View.VISIBLE);
            scrollTop(mMoreInfoView);
            mMoreInfoView.bringToFront();
            mMoreInfoView.setVisibility(View.VISIBLE);
            mMoreInfoCodeRow.setVisibility(savedInstanceState.getBoolean("moreinfocode") ? View.VISIBLE : View.GONE);
            mMoreInfoCodeRowSeparator.setVisibility(savedInstanceState.getBoolean("moreinfocode") ? View.VISIBLE : View.GONE);
            if (mMoreInfoCodeRow.getVisibility() == View.VISIBLE) {
                mMoreInfoTextFieldTitular.setEnabled(false);
                mMoreInfoTextFieldEmail.setEnabled(false);
                mMoreInfoTextFieldRepiteEmail.setEnabled(false);
                mMoreInfoCodeRequired = true;
            }
            mOrder = (Order) savedInstanceState.getSerializable("order");
            Bundle input_as_bundle = savedInstanceState.getBundle("orderdata");
            HashMap<String, String> tmpOrder = new HashMap<>();
            for (String key : input_as_bundle.keySet()) {
                tmpOrder.put(key, input_as_bundle.getString(key));
            }
            mOrderData = tmpOrder;
            nuevarecarga_loadPriceList();
        }
        Log.d(LOG_TAG, "Restored order: " + mOrder);
        Log.d(LOG_TAG, "Restored order data: " + mOrderData);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Every result goes to the share callback manager first, whatever its request code, so
        // share results reach the callback registered in setupFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO_RESULT:
                    // The camera has written straight into mImagePath, so continuing sends the
                    // more-info form again, this time with the photo.
                    moreinfo_continuar();
                    break;
                case CONTACT_PICKER_RESULT:
                    Cursor cursor = null;
                    try {
                        // The picked contact's URI ends in its contact id. That id is used to
                        // query the contact's phone rows.
                        Uri result = data.getData();
                        Log.d(LOG_TAG, "Got a contact result: " + result.toString());
                        String id = result.getLastPathSegment();
                        cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                                new String[]{id}, null);
                        String number = null;
                        int numberIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        // Only the first phone row is used. With no rows the number stays null and
                        // the field is left unchanged.
                        if (cursor.moveToFirst()) {
                            number = cursor.getString(numberIdx);
                            Log.d(LOG_TAG, "Got: " + number);
                        } else {
                            Log.w(LOG_TAG, "No results");
                        }
                        String name = null;
                        // The display name is read from the same phone-row cursor, at whatever row
                        // it is on.
                        int nameIdx = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                        if (nameIdx != -1) {
                            name = cursor.getString(nameIdx);
                            Log.d(LOG_TAG, "Got: " + name);
                        } else {
                            Log.w(LOG_TAG, "No results for name");
                        }
                        // Normalises the number. For example, "0053 5 123-4567" loses its spaces
                        // and dash to become "005351234567", then 0053 becomes +53, giving
                        // "+5351234567". That has 11 characters and the +535 prefix, so it is
                        // accepted.
                        if (number != null) {
                            number = number.trim();
                            number = number.replaceAll(" ", "");
                            number = number.replaceAll("-", "");
                            if (number.startsWith("0053")) {
                                number = number.replaceAll("0053", "+53");
                            }
                            // Same rule as nuevarecarga_checkMobile. Numbers that fail it are not
                            // copied into the field, and the format is explained in a dialog
                            // instead.
                            if ((number.startsWith("+535") || number.startsWith("+536")) && number.length() == 11) {
                                mNuevaRecargaTextFieldCelular.setText(number);
                            } else {
                                new AlertDialog.Builder(this).setTitle("Atención")
                                        .setMessage("El formato del celular no es correcto.\nDebe comenzar por +535 o +536 (con el símbolo + delante) y tener 11 dígitos (por ejemplo: +5351234567)")
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        }
                        if (name != null) {
                            mNuevaRecargaTextFieldNombre.setText(name);
                        }
                    } catch (Exception ex) {
                        // Any failure while reading the contact is only logged. The cursor is
                        // still closed in finally.
                        Log.e(LOG_TAG, "Failed to get data", ex);
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                    break;
            }
        } else {
            Log.w(LOG_TAG, "Warning: activity result not ok");
        }
    }

    private void setupFacebook() {
        // The callback manager is created before the dialog registers with it. Only a successful
        // share shows the thank-you dialog; cancel and error are just logged.
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);
        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.d(LOG_TAG, "Shared FB OK");
                new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("¡Oooo yeah!")
                        .setMessage("Muchas gracias por compartir la app. Recuerda valorarla si te gustan nuestras promociones.")
                        .setPositiveButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }

            @Override
            public void onCancel() {
                Log.d(LOG_TAG, "Share FB Cancel");
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(LOG_TAG, "Share FB Error: " + e.getMessage(), e);
            }
        });
    }

    private void pickPhoto() {
        // Creates the pictures subfolder and an empty file named after the order id, for example
        // cardImage42.jpg for id 42. The camera is then told to write into that file through
        // EXTRA_OUTPUT.
        String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/recargadobleacuba/";
        new File(path).mkdirs();
        mImagePath = path + "cardImage" + mOrderData.get("id") + ".jpg";
        Log.d(LOG_TAG, "Camara picture to: " + mImagePath);
        Log.d(LOG_TAG, "Another path: " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
        File f = new File(mImagePath);
        try {
            f.createNewFile();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        Uri outputFileUri = Uri.fromFile(f);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Asegúrate de que hay una actividad de cámara para manejar la intención (intent) antes de que inicie
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            startActivityForResult(cameraIntent, TAKE_PHOTO_RESULT);
        } else {
            // With no camera app, the empty file is deleted and mImagePath cleared, so no image is
            // sent later.
            f.delete();
            mImagePath = null;
            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                    .setMessage("No se puede acceder a la cámara para hacer la foto. Contacta con nosotros para obtener más información.")
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();

        }
    }

    /** The card photo goes with one more-info reply, whatever it says, or with its failure. */
    private void deleteCardImage() {
        // Clearing mImagePath also keeps later more-info requests from attaching the same file
        // again.
        if (mImagePath != null) {
            new File(mImagePath).delete();
            mImagePath = null;
        }
    }

    private void nuevaRecargaWithData() {
        Log.d(LOG_TAG, "Going nueva recarga with data...");
        // Restarts this screen with the current order's name, mobile, top-up value (a price id)
        // and coupon as extras. This instance finishes with no transition, and the new one fills
        // the form once its prices load.
        Intent newIntent = new Intent(this, NuevaRecargaActivity.class);
        Bundle b = new Bundle();
        b.putString("name", mOrderData.get("name"));
        b.putString("mobile", mOrderData.get("mobile"));
        b.putString("top_up_value", mOrderData.get("top_up_value"));
        // A missing coupon is sent as an empty string, so the extra is always present.
        b.putString("cupon", mOrderData.get("cupon") != null ? mOrderData.get("cupon") : "");
        newIntent.putExtras(b);
        startActivity(newIntent);
        finish();
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
    }

    private void nuevarecarga_loadPriceList() {
        // GETs the price list. A reply containing "error" shows the server's message; any other
        // reply must contain prices, methods and info, or it fails into the generic unavailable
        // dialog.
        prepareToSend("Cargando precios...");
        String url = Constants.kRDC_S + "client_prices.php";
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(LOG_TAG, "Response: " + response);
                try {
                    // Any body that contains the quoted word error is treated as an error object,
                    // and its "error" text becomes the dialog message.
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject json_response = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage(json_response.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else {
                        JSONObject json_response = new JSONObject(response);
                        JSONArray json_prices_response = json_response.getJSONArray("prices");
                        JSONArray json_methods_response = json_response.getJSONArray("methods");
                        JSONObject json_info_response = json_response.getJSONObject("info");

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Gson gson = gsonBuilder.create();

                        // These assignments replace the lists with new ones, so the adapters are
                        // rebuilt just below; an adapter built earlier would still point at the
                        // old lists.
                        mPrices = gson.fromJson(json_prices_response.toString(), new TypeToken<List<Price>>() {
                        }.getType());
                        mPaymentMethods = gson.fromJson(json_methods_response.toString(), new TypeToken<List<PaymentMethod>>() {
                        }.getType());
                        mInfo = gson.fromJson(json_info_response.toString(), new TypeToken<Map<String, String>>() {
                        }.getType());

                        Log.d(LOG_TAG, "Prices: " + mPrices);
                        Log.d(LOG_TAG, "Methods: " + mPaymentMethods);
                        Log.d(LOG_TAG, "Info: " + mInfo);

                        mNuevaRecargaComboCantidad.setAdapter(new CantidadSpinnerAdapter(NuevaRecargaActivity.this));
                        mNuevaRecargaComboCantidad.setSelection(0);

                        // The footer uses the same three-part text as the amount spinner listener,
                        // based on the first price. With no prices it falls back to the prompt.
                        if (mPrices != null && mPrices.size() > 0) {
                            mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(0).getTop_up_value() > 0 ? "" + mPrices.get(0).getTop_up_value() + mPrices.get(0).getTop_up_currency() : "") + (mPrices.get(0).getPromotion_extra_other() > 0 ? "" + mPrices.get(0).getPromo_extra_other() : "") + (mPrices.get(0).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
                        } else {
                            mNuevaRecargaFooter.setText("Introduce los datos de tu recarga");
                        }

                        mNuevaRecargaComboFormaPago.setAdapter(new PaymentMethodSpinnerAdapter(NuevaRecargaActivity.this));

                        // The promotion state is read from the first price only, and a promotion
                        // takes priority over a promotion extra. Each case shows the server's msg
                        // if there is one, or else a default text.
                        if (isPromotion()) {
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_cubacel));
                            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                                    .setMessage((mInfo.get("msg") != null ? "" + mInfo.get("msg") : "La RECARGA DOBLE de Cubacel está activa"))
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else if (isPromotionExtra()) {
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo_cubacel));
                            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                                    .setMessage((mInfo.get("msg") != null ? "" + mInfo.get("msg") : "La PROMOCIÓN de CUBACEL está activa. ¡Saldo de regalo en cada recarga!"))
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            // Without any promotion, the server msg is still shown when present,
                            // and the plain logo is used.
                            if (mInfo != null && mInfo.get("msg") != null) {
                                new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                                        .setMessage(mInfo.get("msg") + "")
                                        .setNeutralButton("Aceptar", null)
                                        .setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                            mNuevaRecargaHeaderImage.setImageDrawable(getResources().getDrawable(R.drawable.logo2));
                        }
                        // The prefill runs after the table is drawn and only when extras were
                        // given. It needs the fresh mPrices to find the saved amount.
                        nuevarecarga_createHTMLList();
                        if (mRechargeAgainData != null) {
                            nuevarecarga_updateFromData();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getLocalizedMessage(), ex);
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                            .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(LOG_TAG, "Error: " + error);
                new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                        .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Each request takes its headers from ClientUtils.clientHeaders. The order and
                // more-info requests also add session values on top.
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                return params;
            }
        };

        // Requests are tagged with the class name so the shared queue can find them by tag. The
        // retry policy uses a zero initial timeout with the default retry count and backoff
        // multiplier.
        request.setTag(this.getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    private void nuevarecarga_createHTMLList() {
        // Renders mPrices as a two-column HTML table, what you pay and what is received, for the
        // tariffs WebView.
        String css = "* {box-sizing: border-box;}" +
                " th{background-color: #67ae55;color: #fff;}" +
                " th,td{text-align:left;font-size:11px;padding:1px;font-family:'Verdana'}" +
                " .row0{background-color: #d8f9cf;}" +
                " .row1{}";
        String html = "<!DOCTYPE html> <html> <head> <meta http-equiv='Content-Type' content='text/html;charset=utf-8'> <style>" + css + "</style></head> <body style='height: 100%; border: 0px solid #0f0; padding: 0; width: 100% !important; -webkit-text-size-adjust: 100%; margin: 0; -ms-text-size-adjust: 100%;'>";

        html += "<center style='padding-top:5px'><table style='border: 1px #67ae55 solid;width: 95%;height: 140px' cellpadding='0' cellspacing='0'><tr><th width='50px' style='padding-left:2px;'>Pagas</th><th width='90px'>Reciben</th></tr>";
        int idx = 0;
        for (Price price : mPrices) {
            String cantidad_final = price.getTop_up_value() + price.getTop_up_currency();
            // The promotion text is appended only when its flag is above 0 and the text itself is
            // not null.
            if (price.getPromotion_extra_other() > 0 && price.getPromo_extra_other() != null) {
                cantidad_final += " " + price.getPromo_extra_other();
            }
            // Rows alternate between the classes row0 and row1 through idx % 2, so the first,
            // third and every other row after them get the shaded background. The retail price has
            // its dot turned into a comma, so 9.5 is shown as 9,5€.
            html += "<tr><td class='row" + (idx % 2) + "' style='width: 20%; padding-left:2px;'>" + (price.getRetail_price() + "").replace('.',',') + "&euro;</td><td class='row" + (idx % 2) + "'><b>" + cantidad_final + "</b></td></tr>";
            idx++;
        }

        html += "</table></center>";

        html += "</body></html>";

        Log.i(LOG_TAG, html);

        try {
            // Base64 keeps characters such as # and % intact when the page goes through loadData.
            html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
        }
        mNuevaRecargaWebViewPriceList.loadData(html, "text/html; charset=utf-8", "base64");

        // Once the table is shown, the header image frame is hidden, so the tariffs take the place
        // of the logo chosen just before.
        findViewById(R.id.nueva_recarga_tarifas_container).setVisibility(View.VISIBLE);
        ((FrameLayout) mNuevaRecargaHeaderImage.getParent()).setVisibility(View.GONE);
    }


    private void nuevarecarga_setCompleted(Boolean completed) {
        // A true value clears the form and starts a new Order. The footer describes the first
        // price, or shows the prompt when the list is empty.
        mCompleted = completed;
        if (mCompleted) {
            mOrder = new Order();
            mNuevaRecargaTextFieldNombre.setText("");
            mNuevaRecargaTextFieldCelular.setText("");
            mNuevaRecargaTextFieldCupon.setText("");
            mNuevaRecargaComboCantidad.setSelection(0);

            if (mPrices != null && mPrices.size() > 0) {
                mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(0).getTop_up_value() > 0 ? "" + mPrices.get(0).getTop_up_value() + mPrices.get(0).getTop_up_currency() : "") + (mPrices.get(0).getPromotion_extra_other() > 0 ? "" + mPrices.get(0).getPromo_extra_other() : "") + (mPrices.get(0).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
            } else {
                mNuevaRecargaFooter.setText("Introduce los datos de tu recarga");
            }
        }
    }

    private void nuevarecarga_updateFromData() {
        // Matches the saved amount first by price id, then by the integer part of the retail price
        // (9.5 matches "9"). If neither extra is given, or nothing matches, the first price is
        // kept. mPrices must not be empty here, because the footer reads mPrices.get(position).
        mOrder = new Order();
        mNuevaRecargaTextFieldNombre.setText(mRechargeAgainData.get("name"));
        mNuevaRecargaTextFieldCelular.setText(mRechargeAgainData.get("mobile"));
        mNuevaRecargaTextFieldCupon.setText(mRechargeAgainData.get("cupon") != null ? mRechargeAgainData.get("cupon") : "");
        int position = 0;
        if (mRechargeAgainData.get("top_up_value") != null) {
            int idx = 0;
            for (Price price : mPrices) {
                Log.d(LOG_TAG , "id: " + price.getId() + " vs " + mRechargeAgainData.get("top_up_value"));
                if (price.getId().equals(mRechargeAgainData.get("top_up_value"))) {
                    position = idx;
                    break;
                }
                idx++;
            }
            mNuevaRecargaComboCantidad.setSelection(position);
            mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(position).getTop_up_value() > 0 ? "" + mPrices.get(position).getTop_up_value() + mPrices.get(position).getTop_up_currency() : "") + (mPrices.get(position).getPromotion_extra_other() > 0 ? "" + mPrices.get(position).getPromo_extra_other() : "") + (mPrices.get(position).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
        } else if (mRechargeAgainData.get("retail_price") != null) {
            int idx = 0;
            for (Price price : mPrices) {
                Log.d(LOG_TAG , "price: " + price.getRetail_price().intValue() + " vs " + Integer.valueOf(mRechargeAgainData.get("retail_price")));
                // The retail_price extra must be a whole number: Integer.valueOf rejects "9.5",
                // and that exception is caught by the loadPriceList handler.
                if (price.getRetail_price().intValue() == Integer.valueOf(mRechargeAgainData.get("retail_price")).intValue()) {
                    position = idx;
                    break;
                }
                idx++;
            }
            mNuevaRecargaComboCantidad.setSelection(position);
            mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(position).getTop_up_value() > 0 ? "" + mPrices.get(position).getTop_up_value() + mPrices.get(position).getTop_up_currency() : "") + (mPrices.get(position).getPromotion_extra_other() > 0 ? "" + mPrices.get(position).getPromo_extra_other() : "") + (mPrices.get(position).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
        } else {
            mNuevaRecargaComboCantidad.setSelection(0);
            mNuevaRecargaFooter.setText("El celular recibe " + (mPrices.get(0).getTop_up_value() > 0 ? "" + mPrices.get(0).getTop_up_value() + mPrices.get(0).getTop_up_currency() : "") + (mPrices.get(0).getPromotion_extra_other() > 0 ? "" + mPrices.get(0).getPromo_extra_other() : "") + (mPrices.get(0).getTop_up_value() == 0 ? " (esta recarga no incluye saldo principal)" : ""));
        }
        // Clearing the prefill makes it apply only once, so a later price reload does not
        // overwrite what the user has typed.
        mRechargeAgainData = null;
    }

    private void moreinfo_continuar() {
        // Checks the holder form, then posts it as multipart with the order id, holder, email, the
        // code when required, and the card photo if there is one.
        hideKeyboard();
        mMoreInfoTextFieldTitular.setError(null);
        mMoreInfoTextFieldEmail.setError(null);
        mMoreInfoTextFieldRepiteEmail.setError(null);

        String titular = mMoreInfoTextFieldTitular.getText().toString();
        String email = mMoreInfoTextFieldEmail.getText().toString();
        String repiteemail = mMoreInfoTextFieldRepiteEmail.getText().toString();
        String code = mMoreInfoTextFieldCode.getText().toString();
        View focusView = null;

        boolean cancel = false;

        // The checks run in order and stop at the first failure, which gets the error and the
        // focus. The code is only checked once the server has asked for it.
        if (TextUtils.isEmpty(titular)) {
            mMoreInfoTextFieldTitular.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldTitular;
            cancel = true;
        } else if (mMoreInfoCodeRequired && TextUtils.isEmpty(code)) {
            mMoreInfoTextFieldCode.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldCode;
            cancel = true;
        } else if (TextUtils.isEmpty(email)) {
            mMoreInfoTextFieldEmail.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldEmail;
            cancel = true;
        } else if (TextUtils.isEmpty(repiteemail)) {
            mMoreInfoTextFieldRepiteEmail.setError("Este campo es obligatorio");
            focusView = mMoreInfoTextFieldRepiteEmail;
            cancel = true;
        } else if (!email.equals(repiteemail)) {
            mMoreInfoTextFieldRepiteEmail.setError("El email no coincide");
            focusView = mMoreInfoTextFieldRepiteEmail;
            cancel = true;
        } else if (!Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$").matcher(email).matches()) {
            mMoreInfoTextFieldEmail.setError("El email no es válido");
            focusView = mMoreInfoTextFieldEmail;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            prepareToSend("Enviando datos...");
            // The boundary is chosen once, and getBodyContentType returns it too, so the header
            // and the body use the same one.
            String BOUNDARY = "recargadobleacuba-" + System.currentTimeMillis();
            final MultipartEntityBuilder multiPartEntityBuilder =
                    MultipartEntityBuilder.create();
            multiPartEntityBuilder.setBoundary(BOUNDARY);
            String url = Constants.kRDC_S + "client_moreinfo.php";
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    receivedOk();
                    Log.d(LOG_TAG, "Response: " + response);
                    // The photo is deleted as soon as any reply arrives, whatever it says.
                    deleteCardImage();
                    try {
                        if (response.indexOf("\"error\"") != -1) {
                            JSONObject json_response = new JSONObject(response);
                            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                    .setMessage(json_response.getString("error"))
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                            Gson gson = gsonBuilder.create();
                            Map<String, String> moreinfo = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
                            }.getType());
                            // A tpv entry means the holder was accepted. The coupon is dropped if
                            // the reply has none and the old tpv is removed; then the reply is
                            // merged over mOrderData and the details panel opens.
                            if (moreinfo.get("tpv") != null) {
                                if (moreinfo.get("cupon") == null) {
                                    mOrderData.remove("cupon");
                                }
                                mOrderData.remove("tpv");
                                mOrderData.putAll(moreinfo);
                                Log.d(LOG_TAG, "Order Data: " + mOrderData);
                                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "MoreInfo"); }}, mOrderData, mOrder);
                                nuevarecarga_details();
                            } else {
                                if (moreinfo.get("msg") != null) {
                                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                                            .setMessage(moreinfo.get("msg"))
                                            .setNeutralButton("Aceptar", null)
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                                // A code entry starts the verification round: the holder and email
                                // fields are locked, the code row is shown and the code becomes
                                // required. Without it every field is cleared, so the user fills
                                // the form in again.
                                if (moreinfo.get("code") != null) {
                                    mMoreInfoTextFieldTitular.setEnabled(false);
                                    mMoreInfoTextFieldEmail.setEnabled(false);
                                    mMoreInfoTextFieldRepiteEmail.setEnabled(false);
                                    mMoreInfoCodeRow.setVisibility(View.VISIBLE);
                                    mMoreInfoCodeRowSeparator.setVisibility(View.VISIBLE);
                                    mMoreInfoCodeRequired = true;
                                } else {
                                    mMoreInfoTextFieldTitular.setText("");
                                    mMoreInfoTextFieldEmail.setText("");
                                    mMoreInfoTextFieldRepiteEmail.setText("");
                                    mMoreInfoTextFieldCode.setText("");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getLocalizedMessage(), ex);
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    receivedOk();
                    Log.d(LOG_TAG, "Error: " + error);
                    deleteCardImage();
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                            .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }) {
                @Override
                public String getBodyContentType(){
                    return "multipart/form-data; boundary=" + BOUNDARY;
                }

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ClientUtils.clientHeaders();
                    // The order session is sent both as the timestamp header and as the session
                    // cookie, together with cookie acceptance and a fixed referer.
                    headers.put(Constants.kHEADER_TIMESTAMP, mOrder.getSession());
                    headers.put("Referer", "https://www.topup-shop.example");
                    headers.put("Cookie", "cookieaccept=yes; " + Constants.kRDC_CK + "=" + mOrder.getSession());
                    Log.d(LOG_TAG, "Header: " + headers);
                    return headers;
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    // The photo goes in as a file part named card_image, plus a text part of the
                    // same name holding the file name. Both are added only when the file exists
                    // and is not empty.
                    if (mImagePath != null) {
                        File imageFile = new File(mImagePath);
                        if (imageFile.exists() && imageFile.length() > 0) {
                            String fileName = imageFile.getName();
                            FileBody image = new FileBody(imageFile);
                            multiPartEntityBuilder.addPart("card_image", image);
                            multiPartEntityBuilder.addTextBody("card_image", fileName);
                        } else {
                            Log.d(LOG_TAG, "File " + mImagePath + " does not exist or length is 0");
                        }
                    } else {
                        Log.d(LOG_TAG, "Card image not found");
                    }

                    // add parameter
                    Map<String, String> textPart = getParams();
                    if (textPart != null && textPart.size() > 0) {
                        for (Map.Entry<String, String> entry : textPart.entrySet()) {
                            multiPartEntityBuilder.addTextBody(entry.getKey(), entry.getValue());
                        }
                    }

                    // Build HTTP Entity content
                    final HttpEntity entity = multiPartEntityBuilder.build();

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    try {
                        // A write failure is only logged, and whatever bytes were written get
                        // sent.
                        entity.writeTo(bos);
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    return bos.toByteArray();
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", mOrderData.get("id"));
                    // titular, email and code are captured from the locals that the enclosing
                    // method has already checked.
                    params.put("titular", titular);
                    params.put("email", email);
                    if (mMoreInfoCodeRequired) {
                        params.put("code", code);
                    }
                    return params;
                }
            };

            request.setTag(this.getClass().getName());
            request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue().add(request);
        }
    }

    private void nuevarecarga_checkMobile() {
        // Checks name and mobile and stores them, with the coupon, on mOrder. It then POSTs the
        // mobile as the parameter m to the number-check endpoint.
        hideKeyboard();
        mNuevaRecargaTextFieldNombre.setError(null);
        mNuevaRecargaTextFieldCelular.setError(null);

        String nombre = mNuevaRecargaTextFieldNombre.getText().toString();
        String celular = mNuevaRecargaTextFieldCelular.getText().toString();
        String cupon = mNuevaRecargaTextFieldCupon.getText().toString();
        View focusView = null;

        boolean cancel = false;

        if (TextUtils.isEmpty(nombre)) {
            mNuevaRecargaTextFieldNombre.setError("Este campo es obligatorio");
            focusView = mNuevaRecargaTextFieldNombre;
            cancel = true;
        } else if (TextUtils.isEmpty(celular)) {
            mNuevaRecargaTextFieldCelular.setError("Este campo es obligatorio");
            focusView = mNuevaRecargaTextFieldCelular;
            cancel = true;
        } else if (celular.length() != 11 || !celular.startsWith("+535") && !celular.startsWith("+536")) {
            mNuevaRecargaTextFieldCelular.setError("El formato del celular no es correcto.\nDebe comenzar por +535 o +536 (con el símbolo + delante) y tener 11 dígitos (por ejemplo: +5351234567)");
            focusView = mNuevaRecargaTextFieldCelular;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            mOrder.setName(nombre);
            mOrder.setMobile(celular);
            mOrder.setCupon(cupon);
            Log.d(LOG_TAG, "Order: " + mOrder.postData(getApplication()));
            prepareToSend("Espera...");
            String url = Constants.kRDC_S2 + "cubacel-cuba-comprobar-celular";
            StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    receivedOk();
                    Log.d(LOG_TAG, "Response: " + response);
                    try {
                        // Only a body that contains OK after its first character moves on to order
                        // creation. Every other body shows the unavailable dialog.
                        if (response.indexOf("OK") > 0) {
                            nuevarecarga_saveOrder();
                        } else {
                            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                    .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    } catch (Exception ex) {
                        Log.e(LOG_TAG, ex.getLocalizedMessage(), ex);
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    receivedOk();
                    Log.d(LOG_TAG, "Error: " + error);
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                            .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = ClientUtils.clientHeaders();
                    Log.d(LOG_TAG, "Header: " + headers);
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("m", mOrder.getMobile());
                    return params;
                }
            };

            request.setTag(this.getClass().getName());
            request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            getRequestQueue().add(request);
        }
    }

    private void details_savePaymentMethod() {
        // Posts the order id and the chosen method id. The reply must contain "tpv" to go on to
        // the payment panel; otherwise the unavailable dialog is shown.
        prepareToSend("Enviando datos...");
        String url = Constants.kRDC_S + "client_recharge_payment.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(LOG_TAG, "Response: " + response);
                try {
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject json_response = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage(json_response.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else if (response.indexOf("\"tpv\"") != -1) {
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Gson gson = gsonBuilder.create();
                        Map<String, String> returnOrderData = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
                        }.getType());

                        // The old tpv is removed, and the rest of mOrderData is laid over the
                        // reply. Existing values therefore win on shared keys, except tpv, which
                        // now comes only from this reply. The merged map then replaces mOrderData.
                        mOrderData.remove("tpv");
                        returnOrderData.putAll(mOrderData);

                        mOrderData = new HashMap<String, String>();
                        mOrderData.putAll(returnOrderData);
                        Log.d(LOG_TAG, "Order Data: " + mOrderData);

                        analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "Details"); }}, mOrderData, mOrder);

                        details_pagar();
                    } else {
                        Log.e(LOG_TAG, "TPV *NOT* found");
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getLocalizedMessage(), ex);
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                            .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(LOG_TAG, "Error: " + error);
                new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                        .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                Log.d(LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("id", mOrderData.get("id"));
                params.put("payment_method", "" + mFormaPago.getId());
                return params;
            }
        };

        request.setTag(this.getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    private void nuevarecarga_saveOrder() {
        // Creates the order on the server from mOrder.postData, then rebuilds mOrderData from that
        // data plus the reply.
        prepareToSend("Enviando datos...");
        String url = Constants.kRDC_S + "client_recharge_new.php";
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                receivedOk();
                Log.d(LOG_TAG, "Response: " + response);
                try {
                    if (response.indexOf("\"error\"") != -1) {
                        JSONObject json_response = new JSONObject(response);
                        new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                                .setMessage(json_response.getString("error"))
                                .setNeutralButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else {

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                        Gson gson = gsonBuilder.create();
                        Map<String, String> newOrder = gson.fromJson(response, new TypeToken<HashMap<String, String>>() {
                        }.getType());

                        if (newOrder.get("msg") != null) {
                            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                                    .setMessage(newOrder.get("msg"))
                                    .setNeutralButton("Aceptar", null)
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }

                        Log.d(LOG_TAG, "Order Data: " + mOrderData);

                        // mOrderData restarts from the order's post data, so values from an
                        // earlier attempt do not carry over. The reply is merged on top and wins
                        // on shared keys.
                        mOrderData = new HashMap<String, String>();
                        mOrderData.putAll(mOrder.postData(getApplication()));
                        if ("1".equals(newOrder.get("card-image"))) {
                            mMoreInfoImageRequired = Boolean.TRUE;
                        } else {
                            mMoreInfoImageRequired = Boolean.FALSE;
                        }
                        // A coupon that the server did not echo back is dropped, which later hides
                        // the coupon row on the details panel.
                        if (newOrder.get("cupon") == null) {
                            mOrderData.remove("cupon");
                        }
                        mOrderData.putAll(newOrder);
                        // A "moreinfo" entry sends the user to the holder form first; without it
                        // the flow goes straight to the details panel.
                        if (mOrderData.get("moreinfo") != null) {
                            nuevarecarga_moreinfo();
                        } else {
                            nuevarecarga_details();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getLocalizedMessage(), ex);
                    new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                            .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                            .setNeutralButton("Aceptar", null)
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                receivedOk();
                Log.d(LOG_TAG, "Error: " + error);
                new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Error")
                        .setMessage("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.")
                        .setNeutralButton("Aceptar", null)
                        .setIcon(android.R.drawable.ic_dialog_info).show();
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Wraps the default form-encoded body only to log it, and sends it unchanged.
                byte[] body = super.getBody();
                Log.d(LOG_TAG, "Post body for new: " + new String(body));
                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = ClientUtils.clientHeaders();
                headers.put(Constants.kHEADER_TIMESTAMP, mOrder.getSession());
                headers.put("Referer", "https://www.topup-shop.example");
                headers.put("Cookie", "cookieaccept=yes; " + Constants.kRDC_CK + "=" + mOrder.getSession());
                Log.d(LOG_TAG, "Header: " + headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return mOrder.postData(getApplication());
            }
        };

        request.setTag(this.getClass().getName());
        request.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(request);
    }

    private void nuevarecarga_nuevaRecarga() {
        nuevaRecarga();
    }

    private void nuevarecarga_rechargeAgain() {
        nuevaRecargaWithData();
    }

    private void nuevarecarga_contact() {
        // Opens the contact picker. onActivityResult then fills in the mobile number and name from
        // the chosen contact.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, CONTACT_PICKER_RESULT);
    }

    private void result_ok_valorar() {
        // Opens the app's store page through a market: URI. A failure, such as no app to handle
        // the URI, is caught and logged.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.synerio.recargadobleacuba"));
            startActivity(intent);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error", e);
        }
    }

    private void result_ok_compartir() {
        // Builds a link share with a title, description and image, and shows it through
        // ShareDialog.show.
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://goo.gl/5ZOnhB"))
                .setImageUrl(Uri.parse("https://www.topup-shop.example/images/icono_app.png"))
                .setContentTitle("RecargaDobleACuba App")
                .setContentDescription("Recarga DOBLE a Cuba. Una gran aplicación para enviar SMS y hacer RECARGAS a Cuba")
                .build();

        ShareDialog.show(NuevaRecargaActivity.this, content);
    }

	private void nuevarecarga_back() {
        // Closes the topmost panel first. The payment sheet slides down; a result panel restarts
        // the screen; the details panel slides out, hiding the back button only when the more-info
        // panel is not beneath it; then the more-info panel. With nothing open and no status view
        // showing, it asks before finishing.
        if (mPaymentView.getVisibility() == View.VISIBLE) {
             Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
            animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mPaymentView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {}
            });
            mPaymentView.startAnimation(animationSlideOut);
        } else if (mResultOKView.getVisibility() == View.VISIBLE || mResultKOView.getVisibility() == View.VISIBLE) {
            nuevaRecarga();
        } else if (mDetailsView.getVisibility() == View.VISIBLE){
            if (mMoreInfoView.getVisibility() != View.VISIBLE) {
                ViewUtils.fadeOut(mButtonBack, 250L);
            }
            Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mDetailsView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mDetailsView.startAnimation(animationSlideOut);
        } else if (mMoreInfoView.getVisibility() == View.VISIBLE){
            ViewUtils.fadeOut(mButtonBack, 250L);
            Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_right);
            animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    mMoreInfoView.setVisibility(View.INVISIBLE);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            mMoreInfoView.startAnimation(animationSlideOut);
        } else if (getStatusView().getVisibility() != View.VISIBLE) {
            new AlertDialog.Builder(NuevaRecargaActivity.this).setTitle("Atención")
                    .setMessage("¿Deseas salir de la aplicación?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        }
	}

    private void navigator_right() {
        // Second phase: the result marker alone decides. Pressing before any marker, while the
        // button still reads Cancelar, ends in payment_ko.
        if (mTermsAccepted) {
            if (mPaymentUrl != null && mPaymentUrl.indexOf("?r=OK") != -1) {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentOK"); }}, mOrderData, mOrder);
                String tmp = mOrderData.get("retail_price_description");
                String retail_price_description = tmp.substring(0, tmp.indexOf("€"));
                analytics_charge(new Integer(mOrderData.get("id")), new Integer(mOrderData.get("top_up_value")), new Float(retail_price_description), "EUR", mOrderData.get("mobile"), mOrderData);
                payment_ok();
            } else {
                analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentKO"); }}, mOrderData, mOrder);
                payment_ko();
            }
        } else {
            // First phase: the terms are accepted, the Cancelar button is hidden, the right button
            // becomes Cancelar, and the self-submitting order form loads.
            analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "PaymentTermsAccepted"); }}, mOrderData, mOrder);
            mTermsAccepted = Boolean.TRUE;
            mPaymentButtonAceptarCerrar.setText("Cancelar");
            mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
            payment_loadOrderHTML();
            // When the order's paypal entry is 1, the right button is hidden during payment, so
            // only a result URL or the console scan can end it.
            if (!TextUtils.isEmpty(mOrderData.get("paypal")) && 1 == Integer.valueOf(mOrderData.get("paypal"))) {
                mPaymentButtonAceptarCerrar.setVisibility(View.INVISIBLE);
            } else {
                mPaymentButtonAceptarCerrar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void payment_ok() {
        // Panel changes happen when the slide-down starts, so the OK result is already sitting
        // underneath. The payment panel is hidden when the animation ends.
        Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mButtonBack.setVisibility(View.INVISIBLE);
                mResultOKView.setVisibility(View.VISIBLE);
                mResultKOView.setVisibility(View.INVISIBLE);
                mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
                mPaymentResult = Boolean.TRUE;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mPaymentView.startAnimation(animationSlideOut);
    }

    private void payment_ko() {
        // Same as payment_ok, but it reveals the KO panel and records a failed result.
        Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mButtonBack.setVisibility(View.INVISIBLE);
                mResultOKView.setVisibility(View.INVISIBLE);
                mResultKOView.setVisibility(View.VISIBLE);
                mPaymentButtonCancelar.setVisibility(View.INVISIBLE);
                mPaymentResult = Boolean.FALSE;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mPaymentView.startAnimation(animationSlideOut);
    }

    private void navigator_left() {
        // Closes the payment sheet without setting a result, leaving the details panel visible
        // beneath it.
        Animation animationSlideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
        animationSlideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mPaymentView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mPaymentView.startAnimation(animationSlideOut);
    }

    private void nuevarecarga_details() {
        // Fills the summary from mOrderData and computes the price with the current method's fee,
        // as the spinner listener does. It then reports the order to analytics and slides the
        // details panel in.
        mDetailsLabelNombre.setText(mOrderData.get("name"));
        mDetailsLabelCelular.setText(mOrderData.get("mobile"));
        mDetailsLabelRecibe.setText(mOrderData.get("top_up_value_description"));
        mNuevaRecargaComboFormaPago.setSelection(0);
        String tmp = mOrderData.get("retail_price_description");
        Log.d(LOG_TAG, "Changing price: " + tmp);
        // Same parsing as the spinner listener: the last character is dropped, so "20€" gives
        // 20.0.
        Float retail_price = Float.valueOf(tmp.substring(0, tmp.length() - 1));
        Float retail_price_with_fee;
        if (1 == mFormaPago.getType()) {
            Float fee = mFormaPago.getFee();
            Float fee_amount = retail_price * fee;
            retail_price_with_fee = retail_price + fee_amount;
        } else {
            retail_price_with_fee = retail_price + 0f;
        }
        // Analytics gets a copy of the order data in which retail_price is the amount including
        // the fee. mOrderData itself is not changed.
        analytics_event("NuevaRecarga", new HashMap<String, Object>() {{ put("Action", "Order"); }}, new HashMap<String, String>() {{ putAll(mOrderData); put("retail_price", retail_price_with_fee + ""); }}, mOrder);
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(2);
        String price_with_fee_description = decimalFormat.format(retail_price_with_fee) + "\u20ac";
        price_with_fee_description = price_with_fee_description.replace('.',',');
        mDetailsLabelPaga.setText(price_with_fee_description);
        // A coupon entry shows the coupon row and a congratulation dialog. Without one, both the
        // row and its separator are removed from the layout.
        if (mOrderData.get("cupon") != null) {
            mDetailsLabelCupon.setText(mOrderData.get("cupon"));
            mDetailsContainerSeparator.setVisibility(View.VISIBLE);
            mDetailsContainerCupon.setVisibility(View.VISIBLE);
            new AlertDialog.Builder(this).setTitle("Enhorabuena")
                    .setMessage("Has utilizado el cupón " + mOrderData.get("cupon"))
                    .setNeutralButton("Aceptar", null)
                    .setIcon(android.R.drawable.ic_dialog_info).show();
        } else {
            mDetailsLabelCupon.setText(mOrderData.get("cupon"));
            mDetailsContainerSeparator.setVisibility(View.GONE);
            mDetailsContainerCupon.setVisibility(View.GONE);
        }
        ViewUtils.fadeIn(mButtonBack, 250L);

        // bringToFront puts the details panel above the form and the more-info panel before it
        // slides in.
        mDetailsView.bringToFront();
        Animation animationSlideToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationSlideToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mDetailsView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mDetailsView.startAnimation(animationSlideToLeft);
    }

    private void nuevarecarga_moreinfo() {
        // The fields, the code row and the code requirement are reset when the slide starts, so
        // every order begins with an empty holder form.
        ViewUtils.fadeIn(mButtonBack, 250L);

        mMoreInfoView.bringToFront();
        Animation animationSlideToLeft = AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
        animationSlideToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mMoreInfoTextFieldTitular.setText("");
                mMoreInfoTextFieldEmail.setText("");
                mMoreInfoTextFieldRepiteEmail.setText("");
                mMoreInfoTextFieldTitular.setEnabled(true);
                mMoreInfoTextFieldEmail.setEnabled(true);
                mMoreInfoTextFieldRepiteEmail.setEnabled(true);
                mMoreInfoTextFieldCode.setText("");
                mMoreInfoCodeRequired = Boolean.FALSE;
                mMoreInfoCodeRow.setVisibility(View.GONE);
                mMoreInfoCodeRowSeparator.setVisibility(View.GONE);
                mMoreInfoView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        mMoreInfoView.startAnimation(animationSlideToLeft);
    }

    private void details_pagar() {
        // Stacks the KO panel, then the OK panel, then the payment sheet on top, so a result is
        // revealed when the sheet slides away. It shows the local terms page and resets
        // mTermsAccepted and mPaymentUrl, so each payment starts unresolved.
        mResultKOView.bringToFront();
        mResultOKView.bringToFront();
        mPaymentView.bringToFront();
        mPaymentWebView.loadUrl("file:///android_asset/terminos.html");
        mPaymentButtonAceptarCerrar.setText("Aceptar");
        mPaymentButtonCancelar.setText("Cancelar");
        mPaymentButtonCancelar.setVisibility(View.VISIBLE);
        mPaymentButtonAceptarCerrar.setVisibility(View.VISIBLE);
        mTermsAccepted = Boolean.FALSE;
        mPaymentUrl = null;
        Animation animationSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
        animationSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mPaymentView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        mPaymentView.startAnimation(animationSlideUp);
    }

    private void payment_loadOrderHTML() {
        // Builds a page whose script submits a hidden form to the tpv address as soon as it loads.
        String input = "";
        // When the paypal entry is 1, a fixed set of fields is filled from named order keys. Any
        // other order posts every key that contains Ds_, together with its value.
        if (!TextUtils.isEmpty(mOrderData.get("paypal")) && 1 == Integer.valueOf(mOrderData.get("paypal"))) {
            input += "<input type='hidden' name='cmd' value='_xclick'>";
            input += "<input type='hidden' name='business' value='" + htmlAttr(mOrderData.get("business")) + "'>";
            input += "<input type='hidden' name='currency_code' value='" + htmlAttr(mOrderData.get("currency")) + "'>";
            input += "<input type='hidden' name='item_name' value='Recarga " + htmlAttr(mOrderData.get("item_name")) + "'>";
            input += "<input type='hidden' name='address_override' value='0'>";
            input += "<input type='hidden' name='no_note' value='1'>";
            input += "<input type='hidden' name='no_shipping' value='1'>";
            input += "<input type='hidden' name='custom' value='" + htmlAttr(mOrderData.get("custom")) + "'>";
            input += "<input type='hidden' name='amount' value='" + htmlAttr(mOrderData.get("amount")) + "'>";
            input += "<input type='hidden' name='return' value='" + htmlAttr(mOrderData.get("ok_url")) + "'>";
            input += "<input type='hidden' name='cancel_return' value='" + htmlAttr(mOrderData.get("cancel_url")) + "'>";
        } else {
            for (String key : mOrderData.keySet()) {
                String value = mOrderData.get(key);
                if (key.indexOf("Ds_") != -1) {
                    input += "<input type='hidden' name='" + htmlAttr(key) + "' value='" + htmlAttr(value) + "'>";
                }
            }
        }
        // The AUTHOR meta tag marks this page, so PaymentWebChromeClient ignores its HTML dump.
        String html = "<!DOCTYPE html><html><head>" + AUTHOR + " <meta http-equiv='Content-Type' content='text/html;charset=utf-8'> </head> <body style='font-family: sans-serif; color: #ffffff; background: #6598e4'><center><br><br><h1>Espere...</h1></center> <form action='" + htmlAttr(mOrderData.get("tpv")) + "' method='post' id='checkout'>" + input + "</form><script> document.forms[0].submit(); </script> </body> </html>";

        Log.d(LOG_TAG, "HTML: " + html);

        try {
            // Base64 keeps the form's characters intact through loadData, as in
            // nuevarecarga_createHTMLList.
            html = Base64.encodeToString(html.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
        }
        mPaymentWebView.loadData(html, "text/html; charset=utf-8", "base64");
    }

    private static String htmlAttr(String value) {
        // Escapes a value for a quoted attribute, so a'b becomes a&#39;b. A null value becomes the
        // text "null".
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    /**
     * Backed by the activity's mPaymentMethods list as it stood when the adapter was built. The
     * selected view is coloured and right-aligned, while dropdown rows use the plain list layout.
     */
    class PaymentMethodSpinnerAdapter extends ArrayAdapter<PaymentMethod> {
        private Context context;

        public PaymentMethodSpinnerAdapter(Context context)
        {
            super(context, R.layout.spinner_textview, mPaymentMethods);
            Log.d(LOG_TAG, "Payment methods size: " + mPaymentMethods.size());
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled view is reused when one is offered; otherwise the selected-item layout is
            // inflated.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_selected_item, null);
            }
            ((TextView)convertView.findViewById(R.id.texto)).setTextColor(getResources().getColor(R.color.recargadobleacuba_cubacel));
            PaymentMethod paymentMethod = mPaymentMethods.get(position);
            ((TextView)convertView.findViewById(R.id.texto)).setText(paymentMethod.getDescription());
            ((TextView)convertView.findViewById(R.id.texto)).setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            return convertView;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(LOG_TAG, "Dropdown view " + position + " with " + convertView);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_list_item, parent, false);
            }
            // Drawing each dropdown row moves focus to root_node, away from any text field.
            findViewById(R.id.root_node).requestFocus();
            PaymentMethod paymentMethod = mPaymentMethods.get(position);
            ((TextView)convertView.findViewById(R.id.texto)).setText(paymentMethod.getDescription());
            return convertView;
        }
    }

    /**
     * Shows each price as its retail amount with a comma decimal, so 9.5 appears as 9,5€, both in
     * the closed spinner and in its dropdown.
     */
    class CantidadSpinnerAdapter extends ArrayAdapter<Price> {
        private Context context;

        public CantidadSpinnerAdapter(Context context)
        {
            super(context, R.layout.spinner_textview, mPrices);
            Log.d(LOG_TAG, "Prices size: " + mPrices.size());
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_selected_item, null);
            }
            ((TextView)convertView.findViewById(R.id.texto)).setTextColor(getResources().getColor(R.color.recargadobleacuba_cubacel));
            Price price = mPrices.get(position);
            ((TextView)convertView.findViewById(R.id.texto)).setText((price.getRetail_price() + "\u20ac").replace('.', ','));
            return convertView;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Log.d(LOG_TAG, "Dropdown view " + position + " with " + convertView);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.spinner_list_item, parent, false);
            }
            // As in the payment adapter, each dropdown row pulls focus to root_node.
            findViewById(R.id.root_node).requestFocus();
            Price price = mPrices.get(position);
            ((TextView)convertView.findViewById(R.id.texto)).setText((price.getRetail_price() + "\u20ac").replace('.', ','));
            return convertView;
        }
    }

    private Boolean isPromotion() {
        // Only the first price decides. An empty list means no promotion.
        if (mPrices.size() > 0) {
            return mPrices.get(0).getPromotion() > 0;
        } else {
            return Boolean.FALSE;
        }
    }

    private Boolean isPromotionExtra() {
        // Same rule as isPromotion, but it reads the first price's promotion_extra flag.
        if (mPrices.size() > 0) {
            return mPrices.get(0).getPromotion_extra() > 0;
        } else {
            return Boolean.FALSE;
        }
    }
}
