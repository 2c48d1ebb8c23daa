/*
 * Startup screen that registers this install with the server, then moves on to the promotions
 * activity. onCreate first prepares ClientUtils and schedules a reminder notification. If the
 * launch came from a notification, it reports that to the server. It then builds two hidden paged
 * tours of six and three full-screen pages, shows any notification text as a toast, and sends the
 * init request. A reply with a token stores it, asks for push registration and opens
 * Promociones2Activity, after a dialog if the server sent one. Any other reply shows an error
 * dialog and a retry button. Both requests carry the class name as tag, so onStop cancels
 * whichever is still pending.
 */
package com.synerio.recargadobleacuba.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.RecargaDobleApp;
import com.synerio.recargadobleacuba.utils.ClientUtils;
import com.synerio.recargadobleacuba.utils.Constants;
import com.synerio.recargadobleacuba.utils.ViewUtils;
import com.synerio.recargadobleacuba.views.CustomHorizontalScrollView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view field is looked up or built in onCreate, so the helper methods below assume onCreate
 * has already run.
 */
public class InitializerActivity extends Activity {
	
	/**
	 * Created in onCreate and shared by the notification-read report and every init attempt;
	 * onStop cancels its requests by the class-name tag.
	 */
	private RequestQueue mRequestQueue;
	/**
	 * Retry button, message label and spinner are shown and hidden as a group by
	 * connectionAnimation and connectionErrorAnimation.
	 */
	private Button mConnectAgainButton;
	private TextView mConnectLabel;
	private ProgressBar mConnectProgressView;
	/**
	 * Containers from the layout for the two scroll views; both are set INVISIBLE in onCreate and
	 * revealed by fadeIn in surfboard and surfboard_nauta.
	 */
	private LinearLayout mSurfboard;
	private LinearLayout mSurfboardNauta;
	private CustomHorizontalScrollView mHorizontalScrollView;
	private CustomHorizontalScrollView mHorizontalScrollViewNauta;
	
	/**
	 * Android builds the activity through this constructor; real values arrive only in onCreate.
	 */
	public InitializerActivity() {
		super();
		mRequestQueue = null;
		mConnectAgainButton = null;
		mConnectLabel = null;
		mConnectProgressView = null;
		mSurfboard = null;
		mSurfboardNauta = null;
		mHorizontalScrollView = null;
		mHorizontalScrollViewNauta = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initializer);
		
		// Set helper contexto
		ClientUtils.init(this);
		
		// Programar notificacion local para dentro de unas 3 semanas
		unvisitedNotification();
		
		// Request queue para acciones
		mRequestQueue = Volley.newRequestQueue(this);
		
		// Chequear si esta siendo iniciado por una notificacion
		if (getIntent().getExtras() != null && !TextUtils.isEmpty(getIntent().getExtras().getString("notification",""))) {
			final String promoID = getIntent().getExtras().getString("promo_id", "");
			
			// Reportar al servidor que se ha iniciado la app desde una notificacion
			final Map<String,String> data = new HashMap<>();
            data.put("title", getIntent().getExtras().getString("title", ""));
            data.put("msg", getIntent().getExtras().getString("msg", ""));
			data.put("promo_id", promoID);
			Log.d(Constants.LOG_TAG,"PromoID="+promoID);
			// The promo id is stored only when non-empty, so a notification without one leaves an
			// earlier saved id in place. The preferences file is named by the "app" entry of
			// ClientUtils.clientInfo().
			if (!TextUtils.isEmpty(promoID)) {
				getApplication().getSharedPreferences(ClientUtils.clientInfo().get("app"),Context.MODE_PRIVATE).edit().putString("promo_id", promoID).apply();
			}
			
			final String url = Constants.kRDC_S + "client_notif_read.php";
			// The response is only logged, so whether the read report succeeds has no effect on
			// startup.
			StringRequest postReq = new StringRequest(Method.POST,url,new Listener<String>() {

				@Override
				public void onResponse(String response) {
					Log.d(Constants.LOG_TAG, "Dismissed action Response: " + response);
				};
			},new ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// With no network response, as with a timeout or no connection, code stays 0
					// and response stays empty in the log line.
					int code = 0;
					String response = "";
					if (error.networkResponse != null && error.networkResponse.data != null) {
						response = new String(error.networkResponse.data);
						code = error.networkResponse.statusCode;
						
						Log.e(Constants.LOG_TAG, "Error Response Code: " + error.networkResponse.statusCode);
					}
					Log.e(Constants.LOG_TAG, "Dismissed completed error " + code + " response: " + response, error);
				}
			}){

				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					// This report sends the ClientUtils header set, while the init request sends
					// only a timestamp header.
					Map<String,String> params =  ClientUtils.clientHeaders();
					Log.d(Constants.LOG_TAG, "Header: "+params);
					return params;
				};
				
				@Override
				protected Map<String, String> getParams() {
					Map<String,String> params = new HashMap<>();
					// The body is the title, msg and promo_id read from the launch intent when the
					// request was built.
					params.putAll(data);
					return params;
				};
			};
			
			// This tag lets onStop's cancelAll drop the report if the activity stops first.
			postReq.setTag(getClass().getName());
			// A zero initial timeout with Volley's default retry count and backoff. The init
			// request uses Volley's default timeout as well.
			postReq.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			mRequestQueue.add(postReq);
		}
		
		
		mConnectAgainButton = (Button)findViewById(R.id.initializer_try_again_button);
		mConnectAgainButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				connectionAnimation();
				initializeClient();				
			}
		});
		mConnectLabel = (TextView)findViewById(R.id.initializer_no_connection_label);
		mConnectProgressView = (ProgressBar)findViewById(R.id.initializer_loading_progress);


		 // Every tour page is sized to the full display, w by h, so each page fills the screen.
		 int w=getWindowManager().getDefaultDisplay().getWidth();
    	 int h=getWindowManager().getDefaultDisplay().getHeight();
		Log.d(Constants.LOG_TAG, "Size: ("+w+","+h+")");
		// The page counts passed here, 6 and 3 below, match the number of pages added to each
		// anchor.
		mHorizontalScrollView = new CustomHorizontalScrollView(this,6,w);
		mHorizontalScrollView.setHorizontalScrollBarEnabled(false);		
		
    	 mHorizontalScrollViewNauta = new CustomHorizontalScrollView(this,3,w);
    	 mHorizontalScrollViewNauta.setHorizontalScrollBarEnabled(false);		


		
		mSurfboard = (LinearLayout)findViewById(R.id.surfboard);
		mSurfboard.addView(mHorizontalScrollView);
		
		mSurfboardNauta = (LinearLayout)findViewById(R.id.surfboard_nauta);
		mSurfboardNauta.addView(mHorizontalScrollViewNauta);
		// A LinearLayout is horizontal by default, so the pages sit side by side and the strip is
		// six screens wide.
		LinearLayout anchor=new LinearLayout(this);
		anchor.setLayoutParams(new LayoutParams(w,h));
			
		View v=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page1, null);
		v.setLayoutParams(new LayoutParams(w,h));
		View v2=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page2, null);
		v2.setLayoutParams(new LayoutParams(w,h));
		View v3=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page3, null);
		v3.setLayoutParams(new LayoutParams(w,h));
		View v4=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page4, null);
		v4.setLayoutParams(new LayoutParams(w,h));
		
		View v5=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page5, null);
		v5.setLayoutParams(new LayoutParams(w,h));
		
		View v6=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.activity_initializer_page6, null);
		v6.setLayoutParams(new LayoutParams(w,h));

		anchor.addView(v);
		anchor.addView(v2);
		anchor.addView(v3);
        anchor.addView(v4);
        anchor.addView(v5);
        anchor.addView(v6);
		
		// A transparent button covering the whole last page, so a tap anywhere on it leaves for
		// the promotions screen.
		Button overlayB6 = new Button(this);
		overlayB6.setWidth(w);
		overlayB6.setHeight(h);
		overlayB6.setGravity(Gravity.CENTER);
		overlayB6.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		overlayB6.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				startAppWithAnimation();				
			}
		});
		
		((FrameLayout)v6).addView(overlayB6);
		
		mHorizontalScrollView.addView(anchor);
		// INVISIBLE, not GONE, so the tour keeps its layout space while hidden.
		mSurfboard.setVisibility(View.INVISIBLE);

//Nauta
        LinearLayout anchor_nauta=new LinearLayout(this);
        anchor_nauta.setLayoutParams(new LayoutParams(w,h));

        View v_nauta=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_nauta_initializer_page1, null);
        v_nauta.setLayoutParams(new LayoutParams(w,h));
        View v2_nauta=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_nauta_initializer_page2, null);
        v2_nauta.setLayoutParams(new LayoutParams(w,h));
        View v3_nauta=((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.activity_nauta_initializer_page3, null);
        v3_nauta.setLayoutParams(new LayoutParams(w,h));

        anchor_nauta.addView(v_nauta);
        anchor_nauta.addView(v2_nauta);
        anchor_nauta.addView(v3_nauta);

        // Same full-page exit button as on the sixth tour page, here on the third Nauta page,
        // whose layout must also have a FrameLayout root.
        Button overlayB3_nauta = new Button(this);
        overlayB3_nauta.setWidth(w);
        overlayB3_nauta.setHeight(h);
        overlayB3_nauta.setGravity(Gravity.CENTER);
        overlayB3_nauta.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        overlayB3_nauta.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startAppWithAnimation();
            }
        });

        ((FrameLayout)v3_nauta).addView(overlayB3_nauta);


        mHorizontalScrollViewNauta.addView(anchor_nauta);
        mSurfboardNauta.setVisibility(View.INVISIBLE);


		Log.d(Constants.LOG_TAG, "onCreate.Notification Extras: " + getIntent().getExtras());
        // Any extras trigger this, including ones not from a notification; showNotification shows
        // nothing unless a "message" value is present.
        if (getIntent().getExtras() != null) {
            showNotification(getIntent().getExtras());
        }
		
		// The default locale is switched to Spanish for the whole process before the init request
		// goes out.
		Locale.setDefault(new Locale("es",""));

		// Shows the spinner, then starts the first init attempt; the retry button repeats this
		// same pair.
		connectionAnimation();
		initializeClient();
	}
	
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
        Log.d(Constants.LOG_TAG, "onNewIntent.Notification Extras: " + intent.getExtras());
        if (intent.getExtras() != null) {
            showNotification(intent.getExtras());
        }
    }
    
    /**
     * Reads the "message" key, not the "msg" key used in the read report. A missing title falls
     * back to "RecargaDobleACuba", and an empty message means no toast at all.
     */
    private void showNotification(Bundle extras) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.notification, null);
        
        String title = extras.getString("title");
        if (title == null || title.length() == 0) title = "RecargaDobleACuba";
        
        String message = extras.getString("message");
        if (message == null || message.length() == 0) message = "";

        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(title);

        tv = (TextView) view.findViewById(R.id.message);
        tv.setText(message);

        if(!TextUtils.isEmpty(message)){
	        // The toast uses the inflated notification layout as its custom view and is centred
	        // vertically for the long duration.
	        Toast toast = new Toast(getApplicationContext());
	        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
	        toast.setDuration(Toast.LENGTH_LONG);  
	        toast.setView(view);
	        toast.show();
        }
    }
	
	@Override
	protected void onStart() {
		super.onStart();
		Log.d(Constants.LOG_TAG,"InitializerActivity.onStart");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Volley does not deliver responses for cancelled requests, so no dialog or activity start
		// comes from this screen after it stops.
		mRequestQueue.cancelAll(getClass().getName());
	}
	
	private void connectionAnimation() {
		// The label and button fade out only when the retry button is showing, so the first call
		// only fades in the spinner.
		if (mConnectAgainButton.getVisibility() == View.VISIBLE) {
			ViewUtils.fadeOut(mConnectLabel, 250);
			ViewUtils.fadeOut(mConnectAgainButton, 250);
		}
		ViewUtils.fadeIn(mConnectProgressView, 250);
	}
	
	/**
	 * The reverse of connectionAnimation: shows the failure label and retry button and hides the
	 * spinner.
	 */
	private void connectionErrorAnimation() {
		ViewUtils.fadeIn(mConnectLabel, 250);
		ViewUtils.fadeIn(mConnectAgainButton, 250);
		ViewUtils.fadeOut(mConnectProgressView, 250);
	}

	/**
	 * Sends one init POST. Success depends only on whether the reply holds a token: with one, the
	 * app moves on; without one, an error dialog and the retry controls appear.
	 */
	private void initializeClient() {
		// INIT POST - Envia la informacion del cliente como parametros
        final String url = Constants.kRDC_S + "client_init.php";
		StringRequest postReq = new StringRequest(Method.POST,url,new Listener<String>() {

			@Override
			public void onResponse(String response) {
				
				Log.d(Constants.LOG_TAG, "Response init: "+response);

				// This cast requires the manifest's application class to be RecargaDobleApp.
				RecargaDobleApp application = (RecargaDobleApp)getApplication();
				
                String myToken = null;
                String errorMsg = null;
                String alertMsg = null;
                String alertTitle = "Atención";
                // An empty reply skips parsing and leaves myToken null, which leads to the generic
                // "No se puede inicializar" dialog.
                if (!TextUtils.isEmpty(response)) {
				
	                try {
	                    JSONObject jsonResponse = new JSONObject(response);
	                    
	                    if (jsonResponse.has(Constants.kNAME)) {
	                    	application.setMyName(jsonResponse.getString(Constants.kNAME));
	                    }
	                    if (jsonResponse.has(Constants.kMOBILE)) {
	                    	application.setMyMobile(jsonResponse.getString(Constants.kMOBILE));
	                    }
	                    if (jsonResponse.has(Constants.kLIKE_REQUIRED)) {
	                    	// The like requirement is true only when the server sends exactly 1;
	                    	// any other integer sets it false.
	                    	application.setLikeRequired(1 == jsonResponse.getInt(Constants.kLIKE_REQUIRED));
	                    }
	                    if (jsonResponse.has(Constants.kSALDO)) {
	                    	application.setMySMS(jsonResponse.getInt(Constants.kSALDO));
	                    }
	                    if (jsonResponse.has(Constants.kBALANCE)) {
	                    	application.setSendBalanceCountry(jsonResponse.getString(Constants.kBALANCE));
	                    }
	                    if (jsonResponse.has(Constants.kTOKEN)) {
	                        myToken = jsonResponse.getString(Constants.kTOKEN);
	                    }
	                    if (jsonResponse.has("error")) {
	                        errorMsg = jsonResponse.getString("error");
	                    }
	                    if (jsonResponse.has("msg")) {
	                        alertMsg = jsonResponse.getString("msg");
	                    }
	                    if (jsonResponse.has("title")) {
	                        alertTitle = jsonResponse.getString("title");
	                    }
	                    Log.d(Constants.LOG_TAG, "Token user received: "+(myToken != null));
	                } catch (JSONException je) {
	                	Log.e(Constants.LOG_TAG, je.getLocalizedMessage(), je);
	                }
                }
                
                // When a token is present, any "error" field in the same reply is ignored.
                if (myToken != null) {
	            	// Guardar en preferencias la informacion
	                Editor editor = getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).edit();
	                
	                editor.putString(Constants.kTOKEN_KEY,myToken);

	                // commit writes synchronously, so the token is on disk before push
	                // registration and before the next activity starts.
	                editor.commit();

                	// Solicitar registrarse en el servidor de notificaciones push
                	ClientUtils.requestPushNotifications();

                    // With a server message, the app moves on only from the dialog's button, so
                    // back can't dismiss the dialog.
                    if (alertMsg != null){
                        new AlertDialog.Builder(InitializerActivity.this).
                                setCancelable(false).
                                setTitle(alertTitle).
                                setMessage(alertMsg).
                                setNeutralButton("Aceptar",new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startAppWithAnimation();

                                    }

                                }).
                                setIcon(android.R.drawable.ic_dialog_info).
                                show();
                    }else {
                        // Continuar y salir a la pantalla de promociones
                        startAppWithAnimation();
                    }
                } else {
                    // A server "error" text is shown as it is; without one, a fixed Spanish
                    // message is used.
                    if (errorMsg != null) {
			        	new AlertDialog.Builder(InitializerActivity.this).
			        		setTitle("Error").
			        		setMessage(errorMsg).
			        		setNeutralButton("Aceptar", null).
			        		setIcon(android.R.drawable.ic_dialog_info).
			        		show();
                    }else {
                        new AlertDialog.Builder(InitializerActivity.this).
                                setTitle("Error").
                                setMessage("No se puede inicializar la aplicación").
                                setNeutralButton("Aceptar", null).
                                setIcon(android.R.drawable.ic_dialog_info).
                                show();

                    }

			        // Brings back the retry button; tapping it calls initializeClient again.
			        connectionErrorAnimation();
                }
			}
		},new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Transport failures, such as a timeout or an HTTP error status, end here. If
				// Volley gives no message, the dialog text becomes "Error: null".
				Log.d(Constants.LOG_TAG, "Error login: "+error);
		        new AlertDialog.Builder(InitializerActivity.this).
		        		setTitle("Error").
		        		setMessage("Error: "+error.getMessage()).
		        		setNeutralButton("Aceptar", null).
		        		setIcon(android.R.drawable.ic_dialog_info).
		        		show();
		        connectionErrorAnimation();
			}
		}){

			@Override
			protected Map<String, String> getParams() {
				Map<String,String> params = new HashMap<>();
				// The POST body is the ClientUtils.clientInfo() map, form-encoded by
				// StringRequest.
				params.putAll(ClientUtils.clientInfo());
				return params;
			};
			
	  	    @Override
	  	    public Map<String, String> getHeaders() throws AuthFailureError {
	  	        Map<String, String>  params = new HashMap<>();
	  	        // Only a timestamp header is sent, the current time in epoch milliseconds as a
	  	        // string.
	  	        params.put(Constants.kHEADER_TIMESTAMP, ""+System.currentTimeMillis());
	  	        Log.d(Constants.LOG_TAG, "Header: "+params);
			  	return params;
	  	    }
		};
		
		postReq.setTag(getClass().getName());
		
		// Volley's default timeout, retry count and backoff; a retry resends the same body, but
		// getHeaders may give it a newer timestamp.
		postReq.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		mRequestQueue.add(postReq);
	
	}
	
	private void startAppWithAnimation() {
		// Lanzar la siguiente activity
		startActivity(new Intent(this, Promociones2Activity.class));
		finish();//Kill the activity from which you will go to next activity
		// Called after startActivity so the promotions screen fades in while this one leaves with
		// no animation.
		overridePendingTransition(R.anim.fade_in, R.anim.no_anim);
	}

    private void surfboard(){
        // Fades in the six-page tour hidden in onCreate.
        ViewUtils.fadeIn(mSurfboard, 250);
    }

    private void surfboard_nauta(){
        // Fades in the three-page Nauta tour hidden in onCreate.
        ViewUtils.fadeIn(mSurfboardNauta, 250);
    }
    
	/**
	 * Schedules local notification id 0 through ClientUtils for 21 days after this onCreate.
	 */
	private void unvisitedNotification() {
		Date now = new Date();
		Calendar then = Calendar.getInstance();
		then.setTime(now);
		// 24*60*21 = 30240 minutes, which is 21 days; Calendar.add carries the overflow into days
		// and months.
		then.add(Calendar.MINUTE, 24*60*21);// Unas 3 semanas
		Date targetDate = then.getTime();
		ClientUtils.createNotification(0,"¡Dale!","Recarga DOBLE a Cuba","Asere, ¡qué bolá! ¿Te embullas con nuestras promociones? Hace mucho que no las revisas...", targetDate);
	}
}
