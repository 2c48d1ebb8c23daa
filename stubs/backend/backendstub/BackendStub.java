// Stand-in for the app's HTTP backend, which can't be had here: a small in-memory server on the
// JDK's HTTP server. It registers clients, serves promotions and prices, takes orders with their
// more-info step, hands out the payment gateway's form and lists a client's top-ups. Its gateway
// takes no money: it always sends the browser to the order's cancel_url; an order is paid only
// through pay(), which a test's own code calls. Start: java backendstub.BackendStub [port].
package backendstub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    static final String TOKEN_HEADER = "X-Rdc-Token";
    static final String SESSION_HEADER = "X-Rdc-Timestamp";
    static final String SESSION_COOKIE = "rdc_session";
    static final Pattern MOBILE = Pattern.compile("\\+53[56]\\d{7}");

    /** A registered client. */
    public static class Client {
        public final String token = UUID.randomUUID().toString();
        public String deviceId;
        public String regId;
        public String name;
        public String mobile;
        public String holder;
        public String email;
        public boolean verified;
        public final List<Map<String, String>> notificationOpens = new ArrayList<>();
    }

    /** An order of client_recharge_new.php. */
    public static class Order {
        public String id;
        public Client client;
        public String name;
        public String mobile;
        public String cupon;
        public Map<String, Object> price;
        public Date created = new Date();
        public Integer result;
        public String code;
        public int cardImageBytes;
        public Map<String, Object> method;
    }

    // The catalogue: the stub's data. Tests may change it.
    public final List<Map<String, Object>> prices = new ArrayList<>();
    public final List<Map<String, Object>> methods = new ArrayList<>();
    public final Map<String, String> info = new HashMap<>();
    public final List<String> coupons = new ArrayList<>(Collections.singletonList("DOBLE5"));
    public final List<Map<String, Object>> promos = new ArrayList<>();

    public final List<String> blockedDevices = new ArrayList<>();
    public final Map<String, Client> clients = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();

    private final Gson mGson = new Gson();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    public BackendStub() {
        prices.add(price("1", 10, 10, 0));
        prices.add(price("2", 20, 20, 0));
        prices.add(price("3", 30.5, 30, 5));
        prices.add(price("4", 45, 50, 0));
        methods.add(method(1, 0, 0, "Tarjeta"));
        methods.add(method(2, 1, 0.034, "PayPal"));
        promos.add(promo("1", "Recarga DOBLE", "Del 1 al 5 de cada mes el celular recibe el doble."));
        promos.add(promo("2", "Bono Nauta", "Con cada recarga de 20€, 5 horas de Nauta."));
    }

    private static Map<String, Object> price(String id, Number retail, int topUp, int extraOther) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("retail_price", retail);
        p.put("top_up_value", topUp);
        p.put("top_up_currency", "CUC");
        p.put("promotion", 0);
        p.put("promotion_extra", 0);
        p.put("promotion_extra_other", extraOther);
        p.put("promo_extra_other", extraOther > 0 ? "+" + extraOther + " CUC extra" : null);
        return p;
    }

    private static Map<String, Object> method(int id, int type, double fee, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("type", type);
        m.put("fee", fee);
        m.put("description", description);
        return m;
    }

    private static Map<String, Object> promo(String id, String title, String text) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("title", title);
        p.put("text", text);
        p.put("image", "https://www.topup-shop.example/images/promo" + id + ".png");
        p.put("link", "https://www.topup-shop.example/promo/" + id);
        return p;
    }

    public static void main(String[] args) throws IOException {
        BackendStub stub = new BackendStub().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stub at " + stub.url());
    }

    /** Starts on 127.0.0.1 at the port (0: a free one). */
    public BackendStub start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The payment that the gateway never takes: marks the order paid. */
    public synchronized void pay(String orderId) {
        orders.get(orderId).result = 1;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = contentType.startsWith("multipart/form-data")
                ? multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9))
                : form(new String(body, StandardCharsets.UTF_8));
        if (query != null) {
            params.putAll(form(query));
        }
        Object reply;
        try {
            if (path.equals("/app/client_init.php")) {
                reply = init(params);
            } else if (path.equals("/tpv")) {
                String cancel = params.containsKey("cancel_return") ? params.get("cancel_return") : params.get("Ds_Merchant_UrlKO");
                Order order = orders.get(params.containsKey("custom") ? params.get("custom") : params.get("Ds_Merchant_Order"));
                if (order != null && order.result == null) {
                    order.result = 0;
                }
                exchange.getResponseHeaders().add("Location", cancel);
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
                return;
            } else if (path.startsWith("/app/payment_result/")) {
                sendHtml(exchange, "OK".equals(params.get("r")) ? "Pago realizado" : "Pago no realizado");
                return;
            } else {
                Client client = clients.get(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
                if (client == null) {
                    reply = error("Cliente no registrado");
                } else {
                    reply = call(path, client, params, exchange);
                }
            }
        } catch (IllegalArgumentException e) {
            reply = error(e.getMessage());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = (reply instanceof String ? (String) reply : mGson.toJson(reply)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object call(String path, Client client, Map<String, String> params, HttpExchange exchange) {
        switch (path) {
            case "/app/client_push.php":
                client.regId = required(params, "regid");
                return ok();
            case "/app/client_notif_read.php":
                client.notificationOpens.add(params);
                return ok();
            case "/app/client_promos.php":
                return promos;
            case "/app/client_prices.php":
                Map<String, Object> all = new LinkedHashMap<>();
                all.put("prices", prices);
                all.put("methods", methods);
                all.put("info", info);
                return all;
            case "/app/client_recharge_new.php":
                return newOrder(client, params, exchange);
            case "/app/client_moreinfo.php":
                return moreInfo(order(client, params), params);
            case "/app/client_recharge_payment.php":
                return payment(order(client, params), params);
            case "/app/client_misrecargas.php":
                return myOrders(client);
            case "/cubacel-cuba-comprobar-celular":
                String mobile = params.get("m");
                return mobile != null && MOBILE.matcher(mobile).matches() ? "\"OK\"" : "\"KO\"";
            default:
                return null;
        }
    }

    private Map<String, Object> init(Map<String, String> params) {
        String app = params.get("app");
        String deviceId = params.get("device_id");
        if (app == null || app.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return error("No se puede identificar el cliente");
        }
        if (blockedDevices.contains(deviceId)) {
            return error("Este dispositivo no puede usar el servicio");
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        Client client = null;
        for (Client c : clients.values()) {
            if (c.deviceId.equals(deviceId)) {
                client = c;
            }
        }
        if (client == null) {
            client = new Client();
            client.deviceId = deviceId;
            clients.put(client.token, client);
            reply.put("msg", "¡Bienvenido a Recarga DOBLE a Cuba!");
        }
        reply.put("token", client.token);
        if (client.name != null) {
            reply.put("name", client.name);
            reply.put("mobile", client.mobile);
        }
        reply.put("sms", 0);
        reply.put("like_required", 0);
        reply.put("balance_country", "ES");
        return reply;
    }

    private Map<String, Object> newOrder(Client client, Map<String, String> params, HttpExchange exchange) {
        String session = exchange.getRequestHeaders().getFirst(SESSION_HEADER);
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        if (session == null || !cookie.contains(SESSION_COOKIE + "=" + session)) {
            return error("La sesión no es válida");
        }
        Map<String, Object> price = null;
        for (Map<String, Object> p : prices) {
            if (p.get("id").equals(params.get("top_up_value"))) {
                price = p;
            }
        }
        if (price == null) {
            return error("La cantidad elegida no existe");
        }
        String mobile = params.get("mobile");
        if (mobile == null || !MOBILE.matcher(mobile).matches()) {
            return error("El formato del celular no es correcto");
        }
        Order order = new Order();
        order.id = "" + (orders.size() + 1);
        order.client = client;
        order.name = required(params, "name");
        order.mobile = mobile;
        order.cupon = coupons.contains(params.get("cupon")) ? params.get("cupon") : null;
        order.price = price;
        orders.put(order.id, order);
        client.name = order.name;
        client.mobile = order.mobile;

        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("id", order.id);
        reply.put("top_up_value_description", price.get("top_up_value") + " " + price.get("top_up_currency"));
        reply.put("retail_price_description", price.get("retail_price") + "€");
        reply.put("cupon", order.cupon);
        if (!client.verified) {
            reply.put("moreinfo", "1");
        }
        if (cardImageRequired(price)) {
            reply.put("card-image", "1");
        }
        return reply;
    }

    /** An order over 40€ asks for a photo of the paying card. */
    private static boolean cardImageRequired(Map<String, Object> price) {
        return ((Number) price.get("retail_price")).doubleValue() > 40;
    }

    private Map<String, Object> moreInfo(Order order, Map<String, String> params) {
        if (params.containsKey("card_image_bytes")) {
            order.cardImageBytes = Integer.parseInt(params.get("card_image_bytes"));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        String code = params.get("code");
        if (code == null) {
            order.client.holder = required(params, "titular");
            order.client.email = required(params, "email");
            order.code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
            System.out.println("Code for " + order.client.email + ": " + order.code);
            reply.put("msg", "Te hemos enviado un código a " + order.client.email + ". Escríbelo para continuar.");
            reply.put("code", "1");
        } else if (!code.equals(order.code)) {
            reply.put("msg", "El código no es correcto");
            reply.put("code", "1");
        } else if (cardImageRequired(order.price) && order.cardImageBytes == 0) {
            reply.put("msg", "Necesitamos la foto de la tarjeta");
            reply.put("code", "1");
        } else {
            order.client.verified = true;
            reply.put("tpv", "1");
            reply.put("cupon", order.cupon);
        }
        return reply;
    }

    private Map<String, Object> payment(Order order, Map<String, String> params) {
        if (!order.client.verified) {
            return error("Faltan los datos del titular");
        }
        for (Map<String, Object> m : methods) {
            if (String.valueOf(m.get("id")).equals(params.get("payment_method"))) {
                order.method = m;
            }
        }
        if (order.method == null) {
            return error("La forma de pago no existe");
        }
        double amount = ((Number) order.price.get("retail_price")).doubleValue();
        if (((Number) order.method.get("type")).intValue() == 1) {
            amount += amount * ((Number) order.method.get("fee")).doubleValue();
        }
        String base = url();
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("tpv", base + "tpv");
        reply.put("ok_url", base + "app/payment_result/" + order.id + "?r=OK");
        reply.put("cancel_url", base + "app/payment_result/" + order.id + "?r=KO");
        String description = order.price.get("top_up_value") + " " + order.price.get("top_up_currency") + " a " + order.mobile;
        if ("PayPal".equals(order.method.get("description"))) {
            reply.put("paypal", "1");
            reply.put("business", "pagos@topup-shop.example");
            reply.put("currency", "EUR");
            reply.put("item_name", description);
            reply.put("custom", order.id);
            reply.put("amount", String.format(Locale.US, "%.2f", amount));
        } else {
            reply.put("Ds_Merchant_Amount", "" + Math.round(amount * 100));
            reply.put("Ds_Merchant_Currency", "978");
            reply.put("Ds_Merchant_Order", order.id);
            reply.put("Ds_Merchant_ProductDescription", description);
            reply.put("Ds_Merchant_UrlOK", reply.get("ok_url"));
            reply.put("Ds_Merchant_UrlKO", reply.get("cancel_url"));
        }
        return reply;
    }

    private List<Map<String, Object>> myOrders(Client client) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Order o : orders.values()) {
            if (o.client != client) {
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("creation_date", format.format(o.created));
            r.put("retail_price", o.price.get("retail_price"));
            r.put("number", o.mobile);
            r.put("name", o.name);
            r.put("cupon", o.cupon);
            r.put("result", o.result);
            r.put("promotion", o.price.get("promotion"));
            r.put("promotion_extra", o.price.get("promotion_extra"));
            r.put("promotion_extra_other", o.cupon != null ? "Cupón " + o.cupon : o.price.get("promo_extra_other"));
            r.put("value", o.price.get("top_up_value"));
            r.put("currency", o.price.get("top_up_currency"));
            list.add(0, r);
        }
        return list;
    }

    private Order order(Client client, Map<String, String> params) {
        Order order = orders.get(params.get("id"));
        if (order == null || order.client != client) {
            throw new IllegalArgumentException("El pedido no existe");
        }
        return order;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Falta el campo " + name);
        }
        return value;
    }

    private static Map<String, Object> error(String message) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("error", message);
        return error;
    }

    private static Map<String, Object> ok() {
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("ok", 1);
        return ok;
    }

    private static void sendHtml(HttpExchange exchange, String text) throws IOException {
        byte[] out = ("<!DOCTYPE html><html><body><h1>" + text + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** Text parts by name; a file part counts its bytes under "<name>_bytes". */
    private Map<String, String> multipart(byte[] body, String boundary) {
        Map<String, String> params = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher m = name.matcher(part.substring(0, headersEnd));
            if (!m.find()) {
                continue;
            }
            String value = part.substring(headersEnd + 4, Math.max(headersEnd + 4, part.length() - 2));
            if (m.group(3) != null) {
                params.put(m.group(1) + "_bytes", "" + value.length());
            } else {
                params.put(m.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
