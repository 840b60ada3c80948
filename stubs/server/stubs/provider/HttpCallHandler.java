/*
 * Stand-in for the provider's HTTP call server (the page /mobilePages/httpCall.aspx under the
 * configuration's serDom). The real server places calls on the telephone network; this one only
 * records what it was asked and answers with the status it works out from the request:
 *   action=call:   unknown DLID -> "1"; destination not a number -> "2" and a message;
 *                  destination shorter than 7 digits -> "-6" (dial it directly);
 *                  else type=CB -> "-3" (the server calls the phone back), type=CT -> "0"
 *                  (the server waits for the call to its access number).
 *   action=cancel: a call of that DLID still placed -> "-3" and the call is dropped; else "1".
 * The status is the first line of the body, a message the optional second line.
 * It is served by the provider stand-in: ProviderServer.handle(HttpCallHandler.PATH, handler);
 * main(String[]) starts ProviderServer with it on the port given (default 8080), account DLIDs
 * following the port.
 */
package stubs.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpCallHandler implements HttpHandler {

    public static final String PATH = "/mobilePages/httpCall.aspx";

    /** A call the server is placing: its account, CB or CT, and destination. */
    public static class PlacedCall {
        public final String dlid, type, dest;

        PlacedCall(String dlid, String type, String dest) {
            this.dlid = dlid;
            this.type = type;
            this.dest = dest;
        }

        public String toString() {
            return type + ":" + dest;
        }
    }

    private final Set<String> accounts = new HashSet<>();
    private final Map<String, PlacedCall> placed = new HashMap<>();
    private final List<Map<String, String>> received = Collections.synchronizedList(new ArrayList<>());

    /** Lets the account with this DLID place calls. */
    public synchronized HttpCallHandler addAccount(String dlid) {
        accounts.add(dlid);
        return this;
    }

    /** Each request's form fields, in order. */
    public List<Map<String, String>> received() {
        return received;
    }

    /** The call the server is placing for this DLID, or null. */
    public synchronized PlacedCall placedCall(String dlid) {
        return placed.get(dlid);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = ProviderServer.parse(ProviderServer.read(exchange.getRequestBody()));
        received.add(form);
        ProviderServer.answer(exchange, answer(form));
    }

    private synchronized String answer(Map<String, String> form) {
        String dlid = form.getOrDefault("DLID", "");
        if ("cancel".equals(form.get("action")))
            return placed.remove(dlid) != null ? "-3" : "1";
        if (!accounts.contains(dlid))
            return "1";
        String dest = form.getOrDefault("dest", "");
        String digits = dest.startsWith("+") ? dest.substring(1) : dest;
        if (!digits.matches("[0-9]+"))
            return "2\nThe number " + dest + " cannot be called";
        if (digits.length() < 7)
            return "-6";
        String type = "CT".equals(form.get("type")) ? "CT" : "CB";
        placed.put(dlid, new PlacedCall(dlid, type, dest));
        return "CT".equals(type) ? "0" : "-3";
    }

    public static void main(String[] args) throws IOException {
        ProviderServer server = ProviderServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        HttpCallHandler handler = new HttpCallHandler();
        for (int i = 1; i < args.length; i++)
            handler.addAccount(args[i]);
        server.handle(PATH, handler);
        System.out.println("provider stand-in with HTTP calls at " + server.url());
    }
}
