/*
 * Hosts the promotions screens in a single container, keeping the fragment there under the tag
 * "content". A fresh start shows PromosFragment. replaceFragment swaps fragments with an optional
 * slide direction, and both back paths use the tag to tell whether a PromoDetailFragment is
 * showing. Facebook link sharing goes through shareFb, and share results come back through
 * onActivityResult to the CallbackManager created in onCreate.
 */
package com.synerio.recargadobleacuba.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.fragments.PromoDetailFragment;
import com.synerio.recargadobleacuba.fragments.PromosFragment;
import com.synerio.recargadobleacuba.utils.Constants;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class Promociones2Activity extends TabbarActivity {

    /**
     * Created in onCreate and used both when registering share callbacks and when forwarding
     * activity results, so it must exist before either happens.
     */
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promociones2);

        ButterKnife.bind(this);

        setupActivity();
        setupFacebook();

        // Only a fresh start adds the list. After recreation, the fragment manager restores
        // whatever fragment was showing.
        if (savedInstanceState == null) {
            replaceFragment(PromosFragment.newInstance(), null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void setupFacebook() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwards the result so callbacks registered with the manager get the share outcome.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        // DEBUG
        Log.d(Constants.LOG_TAG, getClass().getName() + ".onActivityResult");
        Log.d(Constants.LOG_TAG, "data: " + data + ", " + (data != null ? data.getExtras() : "no data"));
        // Logs each extra's key, value and class. A null value prints an empty value and the class
        // "null".
        if (data != null && data.getExtras() != null) {
            for (String key : data.getExtras().keySet()) {
                Object v = data.getExtras().get(key);
                Log.d(Constants.LOG_TAG, String.format("%s %s (%s)", key, v != null ? v.toString() : "", v != null ? v.getClass().getName() : "null"));
            }
        }
    }

    /**
     * A null direction applies no custom animation. true slides in from the left, which is the
     * back direction, and false slides in from the right. The tag "content" set here is how
     * onButtonBackPressed finds the current fragment. commitAllowingStateLoss lets a swap happen
     * even after the state has been saved.
     */
    public void replaceFragment(Fragment fragment, Boolean fromLeftToRight) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fromLeftToRight != null) {
            if (fromLeftToRight) {
                ft.setCustomAnimations(
                        android.R.anim.slide_in_left, android.R.anim.slide_out_right,
                        R.anim.no_anim, R.anim.no_anim
                );
            } else {
                ft.setCustomAnimations(
                        R.anim.slide_in_right, R.anim.slide_out_left,
                        R.anim.no_anim, R.anim.no_anim
                );
            }
        }
        ft.replace(R.id.content, fragment, "content");
        ft.commitAllowingStateLoss();
    }

    /**
     * link becomes the shared content URL and imageUrl its image.
     */
    public void shareFb(String link, String imageUrl, String title, String text, FacebookCallback callback) {
        Log.d(Constants.LOG_TAG, "Title: " + title);
        Log.d(Constants.LOG_TAG, "Url: " + link);
        Log.d(Constants.LOG_TAG, "Icono: " + imageUrl);
        Log.d(Constants.LOG_TAG, "Text: " + text);
        ShareDialog shareDialog = new ShareDialog(Promociones2Activity.this);
        shareDialog.registerCallback(mCallbackManager, callback);
        ShareLinkContent c = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setImageUrl(Uri.parse(imageUrl))
                .setContentTitle(title)
                .setContentDescription(text)
                .build();
        ShareDialog.show(Promociones2Activity.this, c);
    }

    /**
     * INVISIBLE hides the back button but keeps its layout space, so the header does not shift.
     */
    public void navigateUp(boolean up) {
        findViewById(R.id.button_back).setVisibility(up ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // the system back key behaves like the on-screen back button
        onButtonBackPressed(null);
    }

    @OnClick(R.id.button_back)
    protected void onButtonBackPressed(View v) {
        Log.d(Constants.LOG_TAG, "Back!");
        // Finds the fragment currently showing by the tag that replaceFragment assigns.
        Fragment f = getSupportFragmentManager().findFragmentByTag("content");
        if (f instanceof PromoDetailFragment) {
            Log.d(Constants.LOG_TAG, "Going back!");
            // No back stack is used. Going back builds a fresh list fragment that slides in from
            // the left.
            replaceFragment(PromosFragment.newInstance(), true);
        } else {
            Log.d(Constants.LOG_TAG, "Nothing to back!");
            // From the list, or with no fragment showing, back asks for confirmation before
            // closing the activity.
            new AlertDialog.Builder(this)
                    .setTitle("Atención")
                    .setMessage("¿Deseas salir de la aplicación?")
                    .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Promociones2Activity.this.finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }
    }

}
