/*
 * Stand-in for the Backstage backend (an outside server). Serves the calls of BackstageAPIClient
 * on 127.0.0.1 from a JSON data file, keeping redemptions and zone presence in memory.
 */
package stub.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final int PRODUCT_VALID = 10;
    private static final int PRODUCT_PARTLY_REDEEMED = 30;
    private static final int PRODUCT_REDEEMED = 40;
    private static final int RIGHT_ACTIVE = 1;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Data data;
    private final Set<String> inside = new HashSet<>();
    private final HttpServer server;
    private final ExecutorService executor;
    private volatile long delayMillis;

    /** The data file's layout; field names are the file's keys. */
    static class Data {
        List<JsonObject> events = new ArrayList<>();
        Map<String, String> zones = new HashMap<>();
        Map<String, Integer> pos = new HashMap<>();
        Map<String, TicketData> tickets = new HashMap<>();
        Map<String, Wristband> wristbands = new HashMap<>();
        Map<String, BoardingPass> boarding_passes = new HashMap<>();
    }

    static class TicketData {
        String code;
        String name;
        String category;
        boolean itemless;
        boolean chargeable;
        int uses = 1;
        int used;
        String redeemed_at;
        String redeemed_by;
        String redeemed_pos;
    }

    static class Wristband {
        String external_id;
        String item_code;
        String status_name;
        JsonObject checkin_data;
        JsonObject vehicle_info;
        List<Right> access_rights = new ArrayList<>();
        List<String> tickets = new ArrayList<>();
    }

    static class Right {
        String event;
        int zone_id;
        String valid_from;
        String valid_to;
        int status;
    }

    static class BoardingPass {
        String event;
        List<String> products = new ArrayList<>();
    }

    /** A refusal, answered with an HTTP error code and {"status","message"}. */
    static class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Data.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port, File dataFile) throws IOException {
        BackendServer backend = new BackendServer(port, dataFile);
        backend.server.start();
        return backend;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void setDelayMillis(long ms) {
        delayMillis = ms;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object answer;
        try {
            if (delayMillis > 0) {
                Thread.sleep(delayMillis);
            }
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (Refusal r) {
            code = r.status;
            answer = map("status", r.status, "message", r.getMessage());
        } catch (InterruptedException e) {
            exchange.close();
            return;
        } catch (RuntimeException e) {
            code = 500;
            answer = map("status", 500, "message", String.valueOf(e));
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        try {
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException e) {
            // the client went away, for instance after its timeout
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + code);
    }

    private Object route(HttpExchange exchange) throws Refusal {
        String[] raw = exchange.getRequestURI().getRawPath().split("/");
        List<String> p = new ArrayList<>();
        for (int i = 1; i < raw.length; i++) {
            p.add(URLDecoder.decode(raw[i], StandardCharsets.UTF_8));
        }
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        int n = p.size();
        if (n < 4 || !p.get(0).equals("api") || !p.get(1).equals("v1")) {
            throw new Refusal(404, "No such call: " + exchange.getRequestURI().getPath());
        }
        String pos = p.get(2);
        String kind = p.get(3);
        if (kind.equals("events") && n == 4) {
            expect(method, "GET");
            return map("events", data.events);
        } else if (kind.equals("barcode") && n == 6 && p.get(5).equals("check")) {
            expect(method, "GET");
            return barcodeCheck(p.get(4), query.get("allowCheckingForNonItemlessProducts"));
        } else if (kind.equals("barcode") && n == 6 && p.get(5).equals("redemption")) {
            expect(method, "POST");
            return redemption(pos, p.get(4));
        } else if (kind.equals("boarding_pass") && n == 5) {
            expect(method, "GET");
            return boardingPass(p.get(4), query.get("event"));
        } else if (kind.equals("stock_item") && n == 7 && p.get(4).equals("control")) {
            expect(method, "GET");
            return stockItemControl(p.get(5), p.get(6));
        } else if (kind.equals("stock_item") && n == 7 && p.get(4).equals("info")) {
            expect(method, "GET");
            return stockItemInfo(p.get(5), p.get(6));
        } else if (kind.equals("zone") && n == 7 && p.get(5).equals("entry")) {
            expect(method, "POST");
            return zoneMove(pos, p.get(4), p.get(6), true);
        } else if (kind.equals("zone") && n == 7 && p.get(5).equals("exit")) {
            expect(method, "POST");
            return zoneMove(pos, p.get(4), p.get(6), false);
        }
        throw new Refusal(404, "No such call: " + exchange.getRequestURI().getPath());
    }

    private Object barcodeCheck(String barcode, String allowParam) throws Refusal {
        if (allowParam != null && !allowParam.equals("true") && !allowParam.equals("false")) {
            throw new Refusal(400, "allowCheckingForNonItemlessProducts must be true or false");
        }
        TicketData ticket = redeemableTicket(barcode);
        if (!ticket.itemless && !"true".equals(allowParam)) {
            throw new Refusal(409, "Product " + ticket.code + " is not itemless and cannot be checked here");
        }
        return map("code", ticket.code, "name", ticket.name);
    }

    private Object redemption(String pos, String barcode) throws Refusal {
        TicketData ticket = redeemableTicket(barcode);
        ticket.used++;
        ticket.redeemed_at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        ticket.redeemed_by = "staff@" + pos;
        ticket.redeemed_pos = pos;
        return map("code", ticket.code, "name", ticket.name);
    }

    private Object boardingPass(String barcode, String event) throws Refusal {
        BoardingPass pass = data.boarding_passes.get(barcode);
        if (pass == null || (event != null && !event.equals(pass.event))) {
            throw new Refusal(404, "Unknown boarding pass: " + barcode);
        }
        List<Object> products = new ArrayList<>();
        for (String productBarcode : pass.products) {
            TicketData ticket = ticket(productBarcode);
            products.add(map("product_marketing_title", ticket.name, "product_code", ticket.code,
                    "transaction_product_barcode", productBarcode,
                    "transaction_product_status", status(ticket),
                    "redeemable", status(ticket) != PRODUCT_REDEEMED));
        }
        return map("transaction_products", products);
    }

    private Object stockItemControl(String eventCode, String serial) throws Refusal {
        event(eventCode);
        Wristband band = wristband(serial);
        List<String> zones = new ArrayList<>();
        for (Right right : band.access_rights) {
            if (valid(right, eventCode)) {
                zones.add(zoneName(right.zone_id));
            }
        }
        boolean granted = !zones.isEmpty();
        String message = granted ? "Access granted: " + String.join(", ", zones)
                : "No valid access right for event " + eventCode;
        return map("access_status", granted ? "granted" : "denied", "message", message,
                "checkin_data", band.checkin_data);
    }

    private Object stockItemInfo(String eventCode, String serial) throws Refusal {
        event(eventCode);
        Wristband band = wristband(serial);
        List<Object> tickets = new ArrayList<>();
        for (String barcode : band.tickets) {
            TicketData ticket = ticket(barcode);
            tickets.add(map("product_code", ticket.code, "product_pass_category_name", ticket.category,
                    "product_is_chargeable", ticket.chargeable,
                    "redemption_status_name", statusName(status(ticket)),
                    "redemption_time", ticket.redeemed_at,
                    "redemption_user_name", ticket.redeemed_by == null ? "" : ticket.redeemed_by,
                    "redemption_pos_name", ticket.redeemed_pos == null ? "" : ticket.redeemed_pos));
        }
        return map("stock_item", stockItem(serial, band), "stock_item_vehicle_info", band.vehicle_info,
                "access_rights", rights(band, eventCode), "checkin_data", band.checkin_data,
                "tickets", tickets);
    }

    private Object zoneMove(String pos, String eventCode, String serial, boolean entry) throws Refusal {
        Integer zone = data.pos.get(pos);
        if (zone == null) {
            throw new Refusal(404, "Unknown POS or POS without a zone: " + pos);
        }
        event(eventCode);
        Wristband band = wristband(serial);
        String key = eventCode + "/" + zone + "/" + serial;
        String zoneName = zoneName(zone);
        String message;
        boolean granted = false;
        if (entry) {
            boolean hasRight = false;
            for (Right right : band.access_rights) {
                hasRight |= right.zone_id == zone && valid(right, eventCode);
            }
            if (!hasRight) {
                message = "No access right for zone " + zoneName;
            } else if (inside.contains(key)) {
                message = "Already inside zone " + zoneName;
            } else {
                inside.add(key);
                granted = true;
                message = "Entered zone " + zoneName;
            }
        } else if (inside.remove(key)) {
            granted = true;
            message = "Left zone " + zoneName;
        } else {
            message = "Not inside zone " + zoneName;
        }
        return map("access_status", granted ? "granted" : "denied", "message", message,
                "checkin_data", band.checkin_data, "stock_item", stockItem(serial, band),
                "stock_item_vehicle_info", band.vehicle_info, "access_rights", rights(band, eventCode));
    }

    private TicketData ticket(String barcode) throws Refusal {
        TicketData ticket = data.tickets.get(barcode);
        if (ticket == null) {
            throw new Refusal(404, "Unknown barcode: " + barcode);
        }
        return ticket;
    }

    private TicketData redeemableTicket(String barcode) throws Refusal {
        TicketData ticket = ticket(barcode);
        if (status(ticket) == PRODUCT_REDEEMED) {
            throw new Refusal(409, "Already redeemed at " + ticket.redeemed_at + " (" + ticket.redeemed_pos + ")");
        }
        return ticket;
    }

    private Wristband wristband(String serial) throws Refusal {
        Wristband band = data.wristbands.get(serial);
        if (band == null) {
            throw new Refusal(404, "Unknown wristband: " + serial);
        }
        return band;
    }

    private void event(String code) throws Refusal {
        for (JsonObject event : data.events) {
            if (event.get("code").getAsString().equals(code)) {
                return;
            }
        }
        throw new Refusal(404, "Unknown event: " + code);
    }

    private static int status(TicketData ticket) {
        return ticket.used <= 0 ? PRODUCT_VALID : ticket.used < ticket.uses ? PRODUCT_PARTLY_REDEEMED : PRODUCT_REDEEMED;
    }

    private static String statusName(int status) {
        return status == PRODUCT_VALID ? "Valid" : status == PRODUCT_PARTLY_REDEEMED ? "Partly redeemed" : "Redeemed";
    }

    private static boolean valid(Right right, String eventCode) {
        return right.event.equals(eventCode) && right.status == RIGHT_ACTIVE;
    }

    private String zoneName(int zone) {
        String name = data.zones.get(String.valueOf(zone));
        return name == null ? "#" + zone : name;
    }

    private List<Object> rights(Wristband band, String eventCode) {
        List<Object> rights = new ArrayList<>();
        for (Right right : band.access_rights) {
            if (right.event.equals(eventCode)) {
                rights.add(map("zone_id", right.zone_id, "zone_name", zoneName(right.zone_id),
                        "valid_from", right.valid_from, "valid_to", right.valid_to, "status", right.status,
                        "status_name", right.status == RIGHT_ACTIVE ? "Active" : "Revoked"));
            }
        }
        return rights;
    }

    private static Object stockItem(String serial, Wristband band) {
        return map("serial_number", Long.parseLong(serial), "external_id", band.external_id,
                "item_code", band.item_code, "status_name", band.status_name);
    }

    private static void expect(String method, String wanted) throws Refusal {
        if (!method.equals(wanted)) {
            throw new Refusal(405, "Method " + method + " not allowed, use " + wanted);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/backend-data.json");
        String delay = args.length > 2 ? args[2] : System.getProperty("backend.delay");
        BackendServer backend = start(port, dataFile);
        if (delay != null) {
            backend.setDelayMillis(Long.parseLong(delay));
        }
        System.out.println("Backend stand-in serving " + dataFile + " at " + backend.getBaseUrl());
    }
}
