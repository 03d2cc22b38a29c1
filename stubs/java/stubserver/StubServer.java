/*
 * Stand-in for the app's server, which cannot be had here. A small working server on
 * com.sun.net.httpserver at 127.0.0.1: it answers the app's POST calls (form fields "handler" and
 * "json", Base64 of UTF-8 JSON {user_id, user_token, data}) with Base64 JSON {response, status,
 * data}, from an in-memory store seeded by stub-seed.json, and serves the company logo at
 * /logo.png. Point the app at it with the "safetyapp.server" system property (url()).
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class StubServer {
    private final HttpServer server;
    private final JSONObject store;
    private final Map<Integer, String> tokens = new HashMap<>();
    private final byte[] logo;

    public StubServer() throws IOException, JSONException {
        store = new JSONObject(new String(resource("stub-seed.json"), StandardCharsets.UTF_8));
        for (String table : new String[]{"inspections", "inspection_questions", "inspection_question_states"}) {
            store.put(table, new JSONArray());
        }
        logo = resource("logo.png");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app posts to. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.php";
    }

    public void stop() {
        server.stop(0);
    }

    /** A table of the store: users, companies, locations, reports, inspections, ... */
    public synchronized JSONArray table(String name) throws JSONException {
        return store.getJSONArray(name);
    }

    public synchronized int tableLength(String name) {
        return store.optJSONArray(name).length();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getClassLoader().getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        if (exchange.getRequestURI().getPath().equals("/logo.png")) {
            body = logo;
        } else {
            JSONObject reply;
            try {
                reply = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (JSONException | RuntimeException e) {
                reply = reply("error", "0001", e.toString());
            }
            body = Base64.getEncoder().encode(reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject reply(String response, String status, Object data) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("response", response).put("status", status).put("data", data);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply;
    }

    private synchronized JSONObject answer(String form) throws JSONException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String handler = fields.getOrDefault("handler", "");
        JSONObject request = new JSONObject(new String(Base64.getMimeDecoder().decode(fields.getOrDefault("json", "")), StandardCharsets.UTF_8));
        JSONObject data = request.optJSONObject("data");
        if (handler.equals("login")) {
            return login(data);
        }
        int userId = request.optInt("user_id", -1);
        if (!request.optString("user_token").equals(tokens.get(userId)) || request.optString("user_token").isEmpty()) {
            return reply("error", "0009", "session is not valid");
        }
        switch (handler) {
            case "getData":
                return reply("success", "0000", userData());
            case "getUsers":
                JSONArray users = new JSONArray();
                for (int i = 0; i < table("users").length(); i++) {
                    JSONObject user = new JSONObject(table("users").getJSONObject(i).toString());
                    user.remove("password");
                    users.put(user);
                }
                return reply("success", "0000", new JSONObject().put("users", users));
            case "getReports":
                return reply("success", "0000", reports(data));
            case "submitReport":
                return submitReport(data);
            case "submitCompany":
                return insert("companies", data);
            case "submitLocation":
                return insert("locations", data);
            case "submitInspection":
                return insert("inspections", data);
            case "submitInspectionQuestion":
                return insert("inspection_questions", data);
            case "submitInspectionQuestionState":
                return insert("inspection_question_states", data);
            default:
                return reply("error", "0002", "unknown handler " + handler);
        }
    }

    private JSONObject login(JSONObject data) throws JSONException {
        JSONArray users = table("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("email").equals(data.optString("email")) && user.getString("password").equals(data.optString("password"))) {
                String token = UUID.randomUUID().toString();
                tokens.put(user.getInt("id"), token);
                return reply("success", "0000", new JSONObject().put("user_id", String.valueOf(user.getInt("id")))
                        .put("user_token", token).put("role", String.valueOf(user.getInt("role"))));
            }
        }
        return reply("error", "0003", "wrong e-mail or password");
    }

    private JSONObject userData() throws JSONException {
        JSONArray companies = new JSONArray();
        for (int i = 0; i < table("companies").length(); i++) {
            JSONObject company = table("companies").getJSONObject(i);
            JSONArray locations = new JSONArray();
            for (int j = 0; j < table("locations").length(); j++) {
                if (table("locations").getJSONObject(j).getInt("company_id") == company.getInt("id")) {
                    locations.put(table("locations").getJSONObject(j));
                }
            }
            companies.put(new JSONObject().put("company", company).put("locations", locations));
        }
        return new JSONObject()
                .put("logo_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png")
                .put("companies", companies)
                .put("statuses", table("statuses"))
                .put("hazards", table("hazards"))
                .put("hazard_variants", table("hazard_variants"))
                .put("templates", table("templates"));
    }

    private JSONArray reports(JSONObject data) throws JSONException {
        JSONArray found = new JSONArray();
        try {
            long from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("date_from")).getTime();
            long to = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(data.getString("date_to")).getTime();
            for (int i = 0; i < table("reports").length(); i++) {
                JSONObject report = table("reports").getJSONObject(i);
                long created = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").parse(report.getString("date_created")).getTime();
                if (report.getInt("company_id") == data.getInt("company_id") && report.getInt("location_id") == data.getInt("location_id")
                        && created >= from && created <= to) {
                    found.put(report);
                }
            }
        } catch (ParseException e) {
            throw new JSONException(e.getMessage());
        }
        return found;
    }

    private JSONObject submitReport(JSONObject data) throws JSONException {
        JSONArray reports = table("reports");
        int id = data.getInt("id");
        data.put("user_id", data.getInt("user_id"));
        data.put("updated_at", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new java.util.Date()));
        if (id == 0) {
            data.put("is_removed", 0);
            return insert("reports", data);
        }
        for (int i = 0; i < reports.length(); i++) {
            if (reports.getJSONObject(i).getInt("id") == id) {
                data.put("is_removed", reports.getJSONObject(i).getInt("is_removed"));
                reports.put(i, data);
                return reply("success", "0000", new JSONObject().put("id", id));
            }
        }
        return reply("error", "0004", "no report " + id);
    }

    private JSONObject insert(String table, JSONObject record) throws JSONException {
        JSONArray rows = table(table);
        int id = 1;
        for (int i = 0; i < rows.length(); i++) {
            id = Math.max(id, rows.getJSONObject(i).optInt("id") + 1);
        }
        record.put("id", id);
        rows.put(record);
        return reply("success", "0000", new JSONObject().put("id", id));
    }
}
