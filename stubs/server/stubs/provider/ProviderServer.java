/*
 * Stand-in for the provider's servers: the activation server (the page ActivationCodeActivity asks
 * for) and the pages under the configuration's serDom (licence check, notifications). It listens
 * on 127.0.0.1 only. Activation and licence are licence checks: this stand-in ALWAYS refuses them.
 *
 *   GET  /MobilePages/extrainit.aspx?id=CODE   records CODE, answers "102" (invalid activation code).
 *   POST /mobilePages/remoteUpdate.aspx?DLID=  the three-stage licence exchange, records each form:
 *          stage 1 (DLID only)            -> "1"  (an update is waiting),
 *          stage 2 (DLID&configuration=)  -> the posted configuration with <enbl>0</enbl> (locked),
 *          stage 3 (DLID&isSuccess=)      -> "6"  (exchange done).
 *   POST /mobilePages/notification.aspx?DLID= records the form (DLID, type, value, deviceId),
 *          answers "0" (accepted).
 *
 * API:
 *   static ProviderServer start(int port)   port 0 = any free port
 *   int port(); String url()                "http://127.0.0.1:PORT", to store as the configuration's
 *                                           serDom, and as the activation server setting: preferences
 *                                           ActivationBase.SETTINGS, key ActivationBase.SETTING_SERVER
 *   void stop()
 *   void handle(String path, HttpHandler h) serves one more page on the same server (e.g. another
 *                                           stand-in's handler for a serDom page)
 *   List<String> activationCodes()          each code asked for, in order
 *   List<Map<String, String>> licenceRequests()  each licence form, in order
 *   List<Map<String, String>> notifications()    each notification form, in order
 *   main(String[]): starts it on the port given (default 8080) and runs until killed.
 */
package stubs.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

public class ProviderServer {

    public static final String ACTIVATION_PATH = "/MobilePages/extrainit.aspx";
    public static final String LICENCE_PATH = "/mobilePages/remoteUpdate.aspx";
    public static final String NOTIFICATION_PATH = "/mobilePages/notification.aspx";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<String> activationCodes = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> licenceRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> notifications = Collections.synchronizedList(new ArrayList<>());

    private ProviderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext(ACTIVATION_PATH, this::activation);
        server.createContext(LICENCE_PATH, this::licence);
        server.createContext(NOTIFICATION_PATH, this::notification);
    }

    public static ProviderServer start(int port) throws IOException {
        ProviderServer s = new ProviderServer(port);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public List<String> activationCodes() {
        return activationCodes;
    }

    public List<Map<String, String>> licenceRequests() {
        return licenceRequests;
    }

    public List<Map<String, String>> notifications() {
        return notifications;
    }

    private void activation(HttpExchange exchange) throws IOException {
        String code = parse(exchange.getRequestURI().getRawQuery()).get("id");
        activationCodes.add(code == null ? "" : code);
        answer(exchange, "102");
    }

    private void licence(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        // the configuration is posted as it is, not form-encoded: it runs to the end of the body
        int at = body.indexOf("&configuration=");
        String configuration = at < 0 ? null : body.substring(at + "&configuration=".length());
        Map<String, String> form = parse(at < 0 ? body : body.substring(0, at));
        if (configuration != null)
            form.put("configuration", configuration);
        licenceRequests.add(form);
        if (form.containsKey("isSuccess"))
            answer(exchange, "6");
        else if (configuration != null)
            answer(exchange, configuration.replaceAll("<enbl>[^<]*</enbl>", Matcher.quoteReplacement("<enbl>0</enbl>")));
        else
            answer(exchange, "1");
    }

    private void notification(HttpExchange exchange) throws IOException {
        notifications.add(parse(read(exchange.getRequestBody())));
        answer(exchange, "0");
    }

    static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        return bytes.toString("UTF-8");
    }

    static Map<String, String> parse(String text) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null)
            return form;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    public static void main(String[] args) throws IOException {
        ProviderServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("provider stand-in at " + s.url() + " (refuses activation and licence)");
    }
}
