/*
 * Drives the new top-up screen against the shared stub, step by step. The helpers chain: order()
 * fills the form and submits, moreInfoCode() completes the holder and email step until the code
 * row shows, toDetails() enters the code the stub generated, and gatewayForm() accepts the terms
 * and extracts the payment form. postToGateway() then submits it over real HTTP, and redirect()
 * hands the returned URL back to the WebView client. Each step waits for its target view with the
 * status view hidden, and tests that change the stub's prices or info undo it in finally.
 */
package com.synerio.recargadobleacuba.activities;

import static com.synerio.recargadobleacuba.Backend.await;
import static com.synerio.recargadobleacuba.Backend.click;
import static com.synerio.recargadobleacuba.Backend.dialogAfter;
import static com.synerio.recargadobleacuba.Backend.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.synerio.recargadobleacuba.Backend;
import com.synerio.recargadobleacuba.R;
import com.synerio.recargadobleacuba.utils.Constants;

import backendstub.BackendStub;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NuevaRecargaActivityTest {

    /**
     * The mobile-format message, expected both as a field error and as a dialog.
     */
    private static final String WRONG_FORMAT = "El formato del celular no es correcto.\nDebe comenzar por +535 o +536 (con el símbolo + delante) y tener 11 dígitos (por ejemplo: +5351234567)";

    /** The contacts provider of a phone with one contact. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so a test can change the number between picks; Robolectric creates the provider
         * instance itself.
         */
        static String sNumber;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Holds only the number and display name columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.DISPLAY_NAME});
            // Only the selection argument "7", the id in the picked URI, yields a row; any other
            // id gives an empty cursor.
            if ("7".equals(args[0])) {
                cursor.addRow(new Object[]{sNumber, "Ana Pérez"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BackendStub mBackend;
    private ActivityController<NuevaRecargaActivity> mController;
    private NuevaRecargaActivity mActivity;

    @Before
    public void setUp() {
        // A registered client is needed before every test; the screen then opens with no intent,
        // as a fresh top-up.
        mBackend = Backend.registered();
        open(null);
    }

    private void open(Intent intent) {
        mController = Robolectric.buildActivity(NuevaRecargaActivity.class, intent).setup();
        mActivity = mController.get();
        // The status view hides once the price list has loaded.
        await(() -> !shown(R.id.status_view));
    }

    private boolean shown(int id) {
        return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) mActivity.findViewById(id)).setText(text);
    }

    private void send(int button, int awaited) {
        click(mActivity.findViewById(button));
        await(() -> shown(awaited) && !shown(R.id.status_view));
    }

    private void order(String name, String mobile, int price) {
        type(R.id.nueva_recarga_nombre, name);
        type(R.id.nueva_recarga_celular, mobile);
        ((Spinner) mActivity.findViewById(R.id.nueva_recarga_cantidad)).setSelection(price);
        shadowOf(Looper.getMainLooper()).idle();
        click(mActivity.findViewById(R.id.nueva_recarga_recargar));
    }

    /**
     * The new order is looked up under the key equal to the map size, which assumes keys run 1, 2,
     * 3 and so on with no gaps.
     */
    private BackendStub.Order moreInfoCode(String name, String mobile, int price) {
        order(name, mobile, price);
        await(() -> shown(R.id.nueva_recarga_moreinfo) && !shown(R.id.status_view));
        type(R.id.nueva_recarga_moreinfo_titular, name);
        type(R.id.nueva_recarga_moreinfo_email, "ana@example.com");
        type(R.id.nueva_recarga_moreinfo_repiteemail, "ana@example.com");
        send(R.id.nueva_recarga_moreinfo_button_continuar, R.id.nueva_recarga_moreinfo_code_row);
        return mBackend.orders.get("" + mBackend.orders.size());
    }

    private BackendStub.Order toDetails(int price) {
        BackendStub.Order order = moreInfoCode("Ana", "+5351234567", price);
        // The code is taken from the stub's order, as if read from the email.
        type(R.id.nueva_recarga_moreinfo_code, order.code);
        send(R.id.nueva_recarga_moreinfo_button_continuar, R.id.nueva_recarga_details);
        return order;
    }

    /** Pays: accepts the terms and returns the gateway form that the payment page posts. */
    private Map<String, String> gatewayForm() {
        // Paying first shows the terms page; the right button accepts them, and the page then
        // loads the form as base64 data.
        send(R.id.nueva_recarga_details_button_pagar, R.id.navigator_node);
        WebView web = mActivity.findViewById(R.id.navigator_node_web_view);
        assertEquals("file:///android_asset/terminos.html", shadowOf(web).getLastLoadedUrl());
        click(mActivity.findViewById(R.id.navigator_node_right_button));
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        // The attributes are single-quoted, and action holds the gateway URL.
        Matcher action = Pattern.compile("action='([^']*)'").matcher(html);
        assertTrue(action.find());
        form.put("action", action.group(1));
        Matcher input = Pattern.compile("name='([^']*)' value='([^']*)'").matcher(html);
        while (input.find()) {
            // Only &amp; is unescaped, giving the values a browser would post.
            form.put(input.group(1), input.group(2).replace("&amp;", "&"));
        }
        return form;
    }

    /** Posts the form to the gateway as the page's script does; returns where it sends the browser. */
    private static String postToGateway(Map<String, String> form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            // Every pair, the last one included, is followed by '&'.
            body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(form.get("action")).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private void redirect(String url, int awaited) {
        WebView web = mActivity.findViewById(R.id.navigator_node_web_view);
        // Returning true means the screen handles the redirect itself instead of loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        await(() -> shown(awaited) && !shown(R.id.navigator_node));
    }

    @Test
    public void priceListFillsSpinnersFooterTableAndLogo() {
        // Four prices and two payment methods.
        assertEquals(4, ((Spinner) mActivity.findViewById(R.id.nueva_recarga_cantidad)).getAdapter().getCount());
        assertEquals(2, ((Spinner) mActivity.findViewById(R.id.nueva_recarga_formapago)).getAdapter().getCount());
        assertEquals("El celular recibe 10CUC", text(R.id.nueva_recarga_footer));
        WebView table = mActivity.findViewById(R.id.nueva_recarga_tarifas);
        String html = new String(Base64.decode(shadowOf(table).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        // The tariff table is checked on the 30,5€ row, which shows its 5 CUC extra.
        assertTrue(html, html.contains("30,5&euro;</td><td class='row0'><b>30CUC +5 CUC extra</b>"));
        ImageView logo = mActivity.findViewById(R.id.nueva_recarga_header_image);
        assertEquals(R.drawable.logo2, shadowOf(logo.getDrawable()).getCreatedFromResId());
        ((Spinner) mActivity.findViewById(R.id.nueva_recarga_cantidad)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("El celular recibe 30CUC+5 CUC extra", text(R.id.nueva_recarga_footer));
    }

    @Test
    public void serverErrorReplyShowsItsMessage() {
        // An unknown token makes the price request fail with the server's message.
        mActivity.getSharedPreferences(Constants.kPREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Constants.kTOKEN_KEY, "unknown").commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        open(null);
        assertEquals("Cliente no registrado", message(dialogAfter(before)));
        // The tariff table is hidden when prices fail to load.
        assertEquals(View.GONE, mActivity.findViewById(R.id.nueva_recarga_tarifas_container).getVisibility());
    }

    @Test
    public void promotionsShowTheirDialogAndLogo() {
        // Each case is {price flag set to 1 on the first price, info msg, expected dialog}. An
        // info msg replaces the default text, and any price flag switches the logo.
        String[][] cases = {
                {"promotion", null, "La RECARGA DOBLE de Cubacel está activa"},
                {"promotion_extra", null, "La PROMOCIÓN de CUBACEL está activa. ¡Saldo de regalo en cada recarga!"},
                {"promotion", "Solo hoy", "Solo hoy"},
                {null, "Aviso", "Aviso"},
        };
        try {
            for (String[] c : cases) {
                if (c[0] != null) {
                    mBackend.prices.get(0).put(c[0], 1);
                }
                if (c[1] != null) {
                    mBackend.info.put("msg", c[1]);
                }
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                open(null);
                assertEquals(c[2], message(dialogAfter(before)));
                ImageView logo = mActivity.findViewById(R.id.nueva_recarga_header_image);
                assertEquals(c[0] != null ? R.drawable.logo_cubacel : R.drawable.logo2, shadowOf(logo.getDrawable()).getCreatedFromResId());
                // Reset after each case so flags don't accumulate; the finally block also covers a
                // failed assertion.
                noPromotions();
            }
        } finally {
            noPromotions();
        }
    }

    private void noPromotions() {
        mBackend.prices.get(0).put("promotion", 0);
        mBackend.prices.get(0).put("promotion_extra", 0);
        mBackend.info.clear();
    }

    @Test
    public void pickedContactFillsNameAndMobileOrIsRefused() {
        // Serves contact queries from the Contacts class above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        click(mActivity.findViewById(R.id.nueva_recarga_contacto));
        Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Intent picked = new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"));

        // Normalized to +5351234567: the 00 prefix becomes + and the spaces and hyphen are
        // dropped.
        Contacts.sNumber = "0053 51-234 567";
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("+5351234567", text(R.id.nueva_recarga_celular));
        assertEquals("Ana Pérez", text(R.id.nueva_recarga_nombre));

        // A number outside the accepted format is refused with a dialog, and the previously filled
        // mobile stays.
        Contacts.sNumber = "+34 600 123 456";
        shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals(WRONG_FORMAT, message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("+5351234567", text(R.id.nueva_recarga_celular));
    }

    @Test
    public void orderChecksNameAndMobileThenOpensMoreInfo() {
        // An empty name and an empty mobile each get a required-field error.
        order("", "+5351234567", 0);
        assertEquals("Este campo es obligatorio", ((EditText) mActivity.findViewById(R.id.nueva_recarga_nombre)).getError());
        order("Ana", "", 0);
        assertEquals("Este campo es obligatorio", ((EditText) mActivity.findViewById(R.id.nueva_recarga_celular)).getError());
        // The first is one digit short, with 10 digits; the second starts with +534.
        for (String wrong : new String[]{"+535123456", "+5341234567"}) {
            order("Ana", wrong, 0);
            assertEquals(WRONG_FORMAT, ((EditText) mActivity.findViewById(R.id.nueva_recarga_celular)).getError());
        }
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // This passes the screen's own check but is refused by the stub, which the screen reports
        // with this dialog.
        order("Ana", "+5351234-67", 0);
        assertEquals("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.", message(dialogAfter(before)));
        // Counted before the valid order, which must add exactly one.
        int orders = mBackend.orders.size();

        order("Ana", "+5351234567", 1);
        await(() -> shown(R.id.nueva_recarga_moreinfo) && !shown(R.id.status_view));
        assertEquals(orders + 1, mBackend.orders.size());
        BackendStub.Order order = mBackend.orders.get("" + mBackend.orders.size());
        assertEquals("Ana", order.name);
        // Spinner position 1 sends the price whose id is "2".
        assertEquals("2", order.price.get("id"));
    }

    @Test
    public void moreInfoAsksForTheCodeThenShowsDetails() {
        order("Ana", "+5351234567", 0);
        await(() -> shown(R.id.nueva_recarga_moreinfo) && !shown(R.id.status_view));
        BackendStub.Order order = mBackend.orders.get("" + mBackend.orders.size());
        type(R.id.nueva_recarga_moreinfo_titular, "Ana");
        type(R.id.nueva_recarga_moreinfo_email, "ana@example.com");
        // The repeated email differs, so nothing is sent.
        type(R.id.nueva_recarga_moreinfo_repiteemail, "ana@example.org");
        click(mActivity.findViewById(R.id.nueva_recarga_moreinfo_button_continuar));
        assertEquals("El email no coincide", ((EditText) mActivity.findViewById(R.id.nueva_recarga_moreinfo_repiteemail)).getError());
        type(R.id.nueva_recarga_moreinfo_repiteemail, "ana@example.com");
        send(R.id.nueva_recarga_moreinfo_button_continuar, R.id.nueva_recarga_moreinfo_code_row);
        assertTrue(message(ShadowAlertDialog.getLatestAlertDialog()).startsWith("Te hemos enviado un código a ana@example.com"));
        // Once the code is sent, the email can no longer be changed.
        assertFalse(mActivity.findViewById(R.id.nueva_recarga_moreinfo_email).isEnabled());

        type(R.id.nueva_recarga_moreinfo_code, "wrong");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(mActivity.findViewById(R.id.nueva_recarga_moreinfo_button_continuar));
        assertEquals("El código no es correcto", message(dialogAfter(before)));

        type(R.id.nueva_recarga_moreinfo_code, order.code);
        send(R.id.nueva_recarga_moreinfo_button_continuar, R.id.nueva_recarga_details);
        assertEquals("Ana", text(R.id.nueva_recarga_details_nombre));
        assertEquals("10 CUC", text(R.id.nueva_recarga_details_recibe));
    }

    @Test
    public void moreInfoSendsTheCardPhotoWhenAsked() throws Exception {
        // With the fourth price, continuing after the code asks for a card photo.
        BackendStub.Order order = moreInfoCode("Ana", "+5351234567", 3);
        type(R.id.nueva_recarga_moreinfo_code, order.code);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        // A camera activity is registered so the capture intent resolves.
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        // A failed upload leaves no card photo behind either.
        try (Closeable down = Backend.down()) {
            File photo = takePhoto();
            await(() -> !shown(R.id.status_view));
            assertEquals("En estos momentos la recarga de celulares no está activa. Inténtelo de nuevo más tarde.", message(ShadowAlertDialog.getLatestAlertDialog()));
            assertFalse(photo.exists());
        }

        File photo = takePhoto();
        await(() -> shown(R.id.nueva_recarga_details) && !shown(R.id.status_view));
        // The five bytes takePhoto writes reach the stub.
        assertEquals(5, order.cardImageBytes);
        assertFalse(photo.exists());
    }

    /**
     * Continues, accepts the photo dialog, writes five bytes to the EXTRA_OUTPUT file and reports
     * success with no data, as a camera app would.
     */
    private File takePhoto() throws Exception {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(mActivity.findViewById(R.id.nueva_recarga_moreinfo_button_continuar));
        click(dialogAfter(before).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent capture = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{1, 2, 3, 4, 5});
        }
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, null);
        return photo;
    }

    @Test
    public void paymentAddsTheFeeAndEndsKoThroughTheGateway() throws Exception {
        BackendStub.Order order = toDetails(1);
        // The card method adds 0,68€ to 20€.
        assertEquals("20€", text(R.id.nueva_recarga_details_paga));
        ((Spinner) mActivity.findViewById(R.id.nueva_recarga_formapago)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20,68€", text(R.id.nueva_recarga_details_paga));

        Map<String, String> form = gatewayForm();
        // The form's amount uses a dot decimal.
        assertEquals("20.68", form.get("amount"));
        assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.navigator_node_right_button).getVisibility());
        String location = postToGateway(form);
        // Posting without paying sends the browser to cancel_return.
        assertEquals(form.get("cancel_return"), location);
        redirect(location, R.id.nueva_recarga_ko);
        // A cancelled payment leaves the order with result 0.
        assertEquals(Integer.valueOf(0), order.result);
    }

    @Test
    public void paidOrderEndsOkAndOffersNewTopUpSharingAndRating() throws Exception {
        BackendStub.Order order = toDetails(0);
        Map<String, String> form = gatewayForm();
        // With the other method the amount is in cents: 10€ becomes "1000".
        assertEquals("1000", form.get("Ds_Merchant_Amount"));
        // The stub marks the order paid before the OK URL is followed.
        mBackend.pay(order.id);
        redirect(form.get("Ds_Merchant_UrlOK"), R.id.nueva_recarga_ok);

        click(mActivity.findViewById(R.id.recarga_ok_button_compartir));
        Intent chooser = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Coming back from the share chooser shows the thank-you dialog.
        shadowOf(mActivity).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals("Muchas gracias por compartir la app. Recuerda valorarla si te gustan nuestras promociones.", message(ShadowAlertDialog.getLatestAlertDialog()));

        click(mActivity.findViewById(R.id.recarga_ok_button_valorar));
        assertEquals(Uri.parse("market://details?id=com.synerio.recargadobleacuba"), shadowOf(mActivity).getNextStartedActivity().getData());
        click(mActivity.findViewById(R.id.recarga_ok_button_nueva_recarga));
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(NuevaRecargaActivity.class.getName(), next.getComponent().getClassName());
        // A new top-up from the OK screen starts empty.
        assertNull(next.getExtras());
    }

    @Test
    public void koOffersTryingAgainWithTheSameData() throws Exception {
        toDetails(1);
        redirect(postToGateway(gatewayForm()), R.id.nueva_recarga_ko);
        // Back from the KO screen starts an activity without extras; trying again instead carries
        // the order's data.
        mActivity.onBackPressed();
        assertNull(shadowOf(mActivity).getNextStartedActivity().getExtras());
        click(mActivity.findViewById(R.id.recarga_ko_button_volver_intentar));
        assertTrue(mActivity.isFinishing());
        open(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("Ana", text(R.id.nueva_recarga_nombre));
        assertEquals("+5351234567", text(R.id.nueva_recarga_celular));
        assertEquals(1, ((Spinner) mActivity.findViewById(R.id.nueva_recarga_cantidad)).getSelectedItemPosition());
    }

    @Test
    public void backStepsThroughPaymentDetailsMoreInfoThenAsksToLeave() {
        // Back first closes the payment page, then details, then more info, and only then asks to
        // leave.
        toDetails(0);
        send(R.id.nueva_recarga_details_button_pagar, R.id.navigator_node);
        mActivity.onBackPressed();
        await(() -> !shown(R.id.navigator_node));
        assertTrue(shown(R.id.nueva_recarga_details));
        mActivity.onBackPressed();
        await(() -> !shown(R.id.nueva_recarga_details));
        assertTrue(shown(R.id.nueva_recarga_moreinfo));
        mActivity.onBackPressed();
        await(() -> !shown(R.id.nueva_recarga_moreinfo));
        Backend.assertBackAsksBeforeLeaving(mActivity);
    }

    @Test
    public void moreInfoSurvivesRecreation() {
        BackendStub.Order order = moreInfoCode("Ana", "+5351234567", 0);
        // After recreation the code row is still shown and the same code completes the order.
        mController.recreate();
        mActivity = mController.get();
        await(() -> !shown(R.id.status_view));
        assertTrue(shown(R.id.nueva_recarga_moreinfo));
        assertTrue(shown(R.id.nueva_recarga_moreinfo_code_row));
        type(R.id.nueva_recarga_moreinfo_code, order.code);
        send(R.id.nueva_recarga_moreinfo_button_continuar, R.id.nueva_recarga_details);
        assertEquals("+5351234567", text(R.id.nueva_recarga_details_celular));
    }
}
