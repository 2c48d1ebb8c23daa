/*
 * Fragment shown inside Promociones2Activity for a single promotion. newInstance puts the Promo
 * into the fragment's arguments, and onCreateView reads it back to fill the title, text and link
 * views. The share button hands the same promo to the host's shareFb. Only a host of that class
 * works, since both the view setup and the share cast getActivity() to it.
 */
package com.synerio.recargadobleacuba.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.activities.Promociones2Activity;
import com.synerio.recargadobleacuba.model.Promo;
import com.synerio.recargadobleacuba.utils.Constants;

/** One promotion, with its share button. */
public class PromoDetailFragment extends Fragment {

    private static final String ARG_PROMO = "promo";

    public static PromoDetailFragment newInstance(Promo promo) {
        PromoDetailFragment fragment = new PromoDetailFragment();
        Bundle args = new Bundle();
        // Kept as a Serializable in the arguments, which the fragment manager restores when it
        // recreates the fragment, so the promo survives a rotation, unlike a plain field.
        args.putSerializable(ARG_PROMO, promo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments exist only when the fragment was made through newInstance; a bare constructor
        // leaves none, and this line then throws.
        final Promo promo = (Promo) getArguments().getSerializable(ARG_PROMO);
        View view = inflater.inflate(R.layout.fragment_promo_detail, container, false);
        ((TextView) view.findViewById(R.id.promo_detail_title)).setText(promo.getTitle());
        ((TextView) view.findViewById(R.id.promo_detail_text)).setText(promo.getText());
        ((TextView) view.findViewById(R.id.promo_detail_link)).setText(promo.getLink());
        view.findViewById(R.id.promo_detail_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share(promo);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // After the base call, the host is told navigateUp(true); PromosFragment passes false, so
        // the flag tells the list and the detail apart.
        super.onViewCreated(view, savedInstanceState);
        ((Promociones2Activity) getActivity()).navigateUp(true);
    }

    private void share(Promo promo) {
        ((Promociones2Activity) getActivity()).shareFb(promo.getLink(), promo.getImage(), promo.getTitle(), promo.getText(),
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        // Only a completed share gets a dialog. Cancel and error below are just
                        // logged, so the user sees nothing in those cases.
                        new AlertDialog.Builder(getActivity()).setTitle("¡Oooo yeah!")
                                .setMessage("Muchas gracias por compartir la promoción.")
                                .setPositiveButton("Aceptar", null)
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }

                    @Override
                    public void onCancel() {
                        Log.d(Constants.LOG_TAG, "Share FB Cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e(Constants.LOG_TAG, "Share FB Error: " + e.getMessage(), e);
                    }
                });
    }
}
