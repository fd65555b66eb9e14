package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company's tracking server and for the directions service, which can't be had
 * here. It answers every path that Common's GetUrl* methods build, from data.json in the folder it
 * is given (media/ beside it holds the pictures and videos it serves): it checks the user and the
 * token, keeps each user to their own vehicles and fences, filters by date range, sums the reports,
 * computes addresses (nearest known place), distances and routes, and keeps what the app changes
 * (password, profile, notification settings, fences, lock, relay, camera stream) in memory.
 * Start it with start(); Common.urlService points at url().
 */
public class TrackingServer {
    static final String SESSION_EXPIRED = "Phiên đăng nhập đã hết hạn";
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final JSONObject data;
    private final File media;
    private final Map<Integer, String> tokens = new HashMap<>();
    private HttpServer server;

    /** Reads folder/data.json and turns its relative times into "yyyy-MM-dd HH:mm:ss". */
    public TrackingServer(File folder) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(folder, "data.json").toPath()), StandardCharsets.UTF_8));
        media = new File(folder, "media");
        long now = System.currentTimeMillis();
        for (JSONObject v : list(data.getJSONArray("vehicles"))) {
            for (String key : new String[]{"track", "days", "images", "files"}) {
                for (JSONObject record : list(v.getJSONArray(key))) {
                    resolveTime(record, now);
                }
            }
        }
        for (JSONObject record : list(data.getJSONArray("notifications"))) {
            resolveTime(record, now);
        }
        for (JSONObject record : list(data.getJSONArray("fences"))) {
            resolveTime(record, now);
        }
    }

    private static void resolveTime(JSONObject record, long now) throws JSONException {
        long at = record.has("minutesAgo") ? now - record.getLong("minutesAgo") * 60000L
                : now - record.getLong("daysAgo") * 86400000L;
        String date = TIME.format(new Date(at));
        record.put("when", record.has("time") ? date.substring(0, 11) + record.getString("time") : date);
    }

    /** Listens on a free loopback port; returns url(). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data, for a test to read what the app changed. */
    public JSONObject data() {
        return data;
    }

    /** The vehicle's device reports a new position now (as the real trackers do). */
    public synchronized void report(int vehId, double lat, double lng, int velocity) throws JSONException {
        JSONObject point = new JSONObject().put("lat", lat).put("lng", lng).put("velocity", velocity)
                .put("when", TIME.format(new Date()));
        vehicle(vehId).getJSONArray("track").put(point);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        Object reply;
        try {
            synchronized (this) {
                reply = answer(path, q);
            }
        } catch (Exception ex) {
            reply = ex;
        }
        byte[] body = new byte[0];
        int status = 200;
        if (reply instanceof File && ((File) reply).isFile()) {
            body = Files.readAllBytes(((File) reply).toPath());
        } else if (reply instanceof JSONObject || reply instanceof JSONArray) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = reply.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = reply instanceof Exception ? 500 : reply == null ? 401 : 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** A JSONObject or JSONArray to send, a File to send, null for a refused user. */
    private Object answer(String path, Map<String, String> q) throws Exception {
        if (path.startsWith("media/")) {
            return new File(media, new File(path).getName());
        }
        switch (path) {
            case "Login":
                return login(q);
            case "SupportInfo":
                return data.getJSONObject("support");
            case "AppVersion":
                return data.getJSONObject("appVersion");
            case "Geocoding":
                return new JSONObject().put("Result", nearestPlace(d(q, "lat"), d(q, "lng")));
            // Only origin and destination are read here; the Directions API also requires a key
            // and honours mode, waypoints and other parameters.
            case "directions/json":
                return directions(q.get("origin"), q.get("destination"));
        }
        JSONObject user = null;
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (String.valueOf(u.getInt("Userid")).equals(q.get("userid"))
                    && q.get("token") != null && q.get("token").equals(tokens.get(u.getInt("Userid")))) {
                user = u;
            }
        }
        JSONObject v = null;
        if (user != null && q.containsKey("vehid")) {
            v = vehicle(Integer.parseInt(q.get("vehid")));
            v = v != null && v.getInt("UserID") == user.getInt("Userid") ? v : null;
        }
        switch (path) {
            case "ReportTotal":
            case "ThongKeHanhTrinh":
                return report(path.equals("ReportTotal"), user, v, q);
            case "NotificationCenter":
                return notifications(user, q);
            case "NotificationType":
                return notificationTypes(user);
            case "ChangePassword":
                return changePassword(user, q);
            case "UserInfor":
                return userInfor(user);
            case "UpdateUserInfor":
                return updateUserInfor(user, q);
            case "FenceUpdate":
                return fenceUpdate(user, q);
            case "FenceDelete":
                return fenceDelete(user, Integer.parseInt(q.get("fenceid")));
        }
        if (user == null) {
            return null;
        }
        switch (path) {
            case "OnlineTracking":
                return onlineTracking(user);
            case "VehicleExpire":
                return vehicleExpire(user);
            case "TrackingDetail":
                return trackingDetail(v);
            case "VehicleLock":
                return vehicleLock(v, Integer.parseInt(q.get("value")));
            case "Relay":
                return relay(v, q.get("command"));
            case "LastPosition":
                return lastPosition(v);
            case "Review":
                return review(v, q);
            case "SettingSave":
                return settingSave(user, q.get("ids"));
            case "FenceList":
                return fenceList(user);
            case "CameraImage":
                return cameraImage(v, q);
            case "CameraLive":
                return cameraLive(v, true);
            case "CameraClose":
                return cameraLive(v, false);
            case "CameraFiles":
                return cameraFiles(v, q);
            case "CameraFile":
                return cameraFile(v, q.get("filename"));
        }
        return "not found";
    }

    //region Sign-in and account

    private JSONObject login(Map<String, String> q) throws JSONException {
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (u.getString("Username").equalsIgnoreCase(q.get("username")) && passwordMatches(u, q.get("password"))) {
                boolean locked = u.getBoolean("Locked");
                String token = locked ? "" : UUID.randomUUID().toString();
                tokens.put(u.getInt("Userid"), token);
                u.put("firebaseToken", q.get("firebasetoken"));
                return new JSONObject().put("Status", "OK").put("Userid", u.getInt("Userid"))
                        .put("Username", u.getString("Username")).put("Password", u.getString("PasswordHash"))
                        .put("Fullname", u.getString("Fullname")).put("Locked", locked).put("Token", token)
                        .put("Valid_phonenumber", validPhone(u.getString("phone")));
            }
        }
        return new JSONObject().put("Status", "FAIL");
    }

    /** The typed password, or the SHA-256 hex of it that the app keeps for the next sign-in. */
    static boolean passwordMatches(JSONObject user, String password) throws JSONException {
        String hash = user.getString("PasswordHash");
        return password != null && (password.equals(hash) || sha256(password).equals(hash));
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static boolean validPhone(String phone) {
        return phone.matches("[0-9]{9,11}");
    }

    private JSONObject changePassword(JSONObject user, Map<String, String> q) throws JSONException {
        if (user == null) {
            return new JSONObject().put("Status", 2).put("Token", "");
        }
        if (!passwordMatches(user, q.get("passwordcur"))) {
            return new JSONObject().put("Status", 1).put("Token", "");
        }
        user.put("PasswordHash", sha256(q.get("passwordnew")));
        String token = UUID.randomUUID().toString();
        tokens.put(user.getInt("Userid"), token);
        return new JSONObject().put("Status", 0).put("Token", token);
    }

    private JSONObject userInfor(JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONObject().put("ok", "FAIL");
        }
        JSONObject reply = new JSONObject().put("ok", "OK").put("fullname", user.getString("Fullname"));
        for (String key : new String[]{"email", "plate", "phone", "mst", "address"}) {
            reply.put(key, user.getString(key));
        }
        return reply;
    }

    private JSONObject updateUserInfor(JSONObject user, Map<String, String> q) throws JSONException {
        String msg = user == null ? SESSION_EXPIRED
                : q.get("fullname").trim().isEmpty() ? "Họ tên không được để trống"
                : !validPhone(q.get("phone")) ? "Số điện thoại không hợp lệ" : "";
        if (!msg.isEmpty()) {
            return new JSONObject().put("OK", "FAIL").put("Msg", msg);
        }
        user.put("Fullname", q.get("fullname"));
        for (String key : new String[]{"email", "plate", "phone", "mst", "address"}) {
            user.put(key, q.get(key));
        }
        return new JSONObject().put("OK", "OK").put("Msg", "");
    }

    //endregion

    //region Vehicles

    public JSONObject vehicle(int vehId) throws JSONException {
        for (JSONObject v : list(data.getJSONArray("vehicles"))) {
            if (v.getInt("VehID") == vehId) {
                return v;
            }
        }
        return null;
    }

    /** The last point the device reported (the track is in time order), null when none. */
    private static JSONObject position(JSONObject v) throws JSONException {
        JSONArray track = v.getJSONArray("track");
        return track.length() == 0 ? null : track.getJSONObject(track.length() - 1);
    }

    private static String status(JSONObject v) throws Exception {
        JSONObject p = position(v);
        if (v.getInt("expireInDays") < 0) {
            return "Hết hạn dịch vụ";
        } else if (p == null) {
            return "Chưa có dữ liệu";
        } else if (System.currentTimeMillis() - TIME.parse(p.getString("when")).getTime() > 3600000L) {
            return "Mất tín hiệu";
        }
        return p.getInt("velocity") > 0 ? "Đang chạy " + p.getInt("velocity") + " km/h" : "Đang dừng";
    }

    /** Distance along today's points, "12.3 km". */
    private static String runMile(JSONObject v) throws JSONException {
        String today = TIME.format(new Date()).substring(0, 10);
        double metres = 0;
        JSONObject last = null;
        for (JSONObject p : list(v.getJSONArray("track"))) {
            if (p.getString("when").startsWith(today)) {
                if (last != null) {
                    metres += distance(last.getDouble("lat"), last.getDouble("lng"), p.getDouble("lat"), p.getDouble("lng"));
                }
                last = p;
            }
        }
        return String.format(Locale.US, "%.1f km", metres / 1000);
    }

    private static String display(String when) {
        return when.substring(8, 10) + "/" + when.substring(5, 7) + "/" + when.substring(0, 4) + when.substring(10);
    }

    private JSONArray onlineTracking(JSONObject user) throws Exception {
        JSONArray rows = new JSONArray();
        for (JSONObject v : list(data.getJSONArray("vehicles"))) {
            if (v.getInt("UserID") != user.getInt("Userid")) {
                continue;
            }
            JSONObject p = position(v);
            rows.put(new JSONObject().put("VehID", v.getInt("VehID")).put("Cph", v.getString("Cph"))
                    .put("OwnNo", v.getString("OwnNo")).put("LastDateTime", p == null ? "" : display(p.getString("when")))
                    .put("Velocity", p == null ? 0 : p.getInt("velocity")).put("Locked", v.getInt("vehiclelock"))
                    .put("Expire", v.getInt("expireInDays") < 0 ? 1 : 0).put("strStatus", status(v))
                    .put("Latitude", p == null ? 0 : p.getDouble("lat")).put("Longitude", p == null ? 0 : p.getDouble("lng"))
                    .put("RunMile", runMile(v)).put("NoData", p == null ? 1 : 0).put("Delay", v.getInt("Delay"))
                    .put("IconIdx", v.getInt("IconIdx")).put("isRun", p != null && p.getInt("velocity") > 0 ? 1 : 0));
        }
        return rows;
    }

    /** The user's vehicles whose service ends within 30 days or has ended. */
    private JSONArray vehicleExpire(JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        long now = System.currentTimeMillis();
        for (JSONObject v : list(data.getJSONArray("vehicles"))) {
            int left = v.getInt("expireInDays");
            if (v.getInt("UserID") == user.getInt("Userid") && left <= 30) {
                rows.put(new JSONObject().put("Ok", "OK").put("TrackerID", v.getString("OwnNo")).put("Cph", v.getString("Cph"))
                        .put("PayDate", day.format(new Date(now - v.getLong("payDaysAgo") * 86400000L)))
                        .put("ExpireDate", day.format(new Date(now + left * 86400000L)))
                        .put("Message", left < 0 ? "Đã hết hạn" : "Còn " + left + " ngày")
                        .put("Hotline", data.getJSONObject("support").getJSONArray("dsChiNhanh").getJSONObject(0).getString("Hotline")));
            }
        }
        return rows;
    }

    private JSONObject trackingDetail(JSONObject v) throws Exception {
        JSONObject p = v == null ? null : position(v);
        if (p == null) {
            return new JSONObject().put("Status", "FAIL");
        }
        JSONArray track = v.getJSONArray("track");
        JSONObject previous = track.length() > 1 ? track.getJSONObject(track.length() - 2) : p;
        int velocity = p.getInt("velocity");
        return new JSONObject().put("Status", "OK").put("LastTime", display(p.getString("when")))
                .put("TrangThaiXe", status(v)).put("Engine", velocity > 0 ? "Bật" : "Tắt").put("QuangDuongDiTrongNgay", runMile(v))
                .put("Latitude", p.getDouble("lat")).put("Longitude", p.getDouble("lng"))
                .put("Angle", bearing(previous.getDouble("lat"), previous.getDouble("lng"), p.getDouble("lat"), p.getDouble("lng")))
                .put("IconURL", url() + "media/" + v.getString("icon")).put("relay", v.getInt("relay"))
                .put("find_alarm_car", v.getInt("find_alarm_car")).put("CameraND10", v.getInt("CameraND10"))
                .put("isRunning", velocity > 0 ? 1 : 0).put("use_vehcile_lock", v.getInt("use_vehcile_lock"))
                .put("vehiclelock", v.getInt("vehiclelock"));
    }

    private static JSONObject vehicleLock(JSONObject v, int value) throws JSONException {
        if (v == null || v.getInt("use_vehcile_lock") == 0) {
            return new JSONObject().put("result", "FAIL");
        }
        v.put("vehiclelock", value);
        return new JSONObject().put("result", "OK");
    }

    /** "on", "off", "alarm" (only where the find-car alarm is fitted) or "status". */
    private static JSONObject relay(JSONObject v, String command) throws JSONException {
        boolean ok = v != null && v.getInt("relay") == 1
                && (!command.equals("alarm") || v.getInt("find_alarm_car") == 1);
        if (ok && !command.equals("status")) {
            if (command.equals("alarm")) {
                v.put("alarmState", 1);
            } else {
                v.put("relayState", command.equals("on") ? 1 : 0);
            }
        }
        return new JSONObject().put("result", ok ? "OK" : "FAIL").put("relay", v == null ? 0 : v.getInt("relayState"))
                .put("alarm", v == null ? 0 : v.getInt("alarmState"));
    }

    private static JSONObject lastPosition(JSONObject v) throws JSONException {
        JSONObject p = v == null ? null : position(v);
        return new JSONObject().put("ok", v == null ? "FAIL" : p == null ? "NODATA" : "OK")
                .put("lat", p == null ? 0 : p.getDouble("lat")).put("lng", p == null ? 0 : p.getDouble("lng"));
    }

    private static JSONArray review(JSONObject v, Map<String, String> q) throws JSONException {
        JSONArray points = new JSONArray();
        if (v != null) {
            for (JSONObject p : inRange(v.getJSONArray("track"), q)) {
                points.put(new JSONObject().put("time", display(p.getString("when"))).put("lat", p.getDouble("lat"))
                        .put("lng", p.getDouble("lng")).put("velocity", p.getInt("velocity")));
            }
        }
        return points;
    }

    //endregion

    //region Reports and notifications

    /** Records whose "when" lies in [fromdate, todate] ("yyyy-MM-dd HH:mm", seconds optional). */
    private static List<JSONObject> inRange(JSONArray records, Map<String, String> q) throws JSONException {
        String from = q.get("fromdate"), to = q.get("todate");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : list(records)) {
            String when = r.getString("when");
            if (when.compareTo(from) >= 0 && when.substring(0, to.length()).compareTo(to) <= 0) {
                found.add(r);
            }
        }
        return found;
    }

    private static JSONArray statusElement(String auth, String status, int resultAccess, int noData) throws JSONException {
        return new JSONArray().put(new JSONObject().put("Auth", auth).put("status", status)
                .put("ResultAccess", resultAccess).put("NoData", noData));
    }

    /** One row a day in range, then the totals; or one status element. */
    private static JSONArray report(boolean total, JSONObject user, JSONObject v, Map<String, String> q) throws JSONException {
        if (user == null) {
            return statusElement("FAIL", SESSION_EXPIRED, 0, 0);
        } else if (v == null) {
            return statusElement("OK", "Không có quyền xem xe này", 0, 0);
        }
        Map<String, String> days = new HashMap<>(q);
        days.put("fromdate", q.get("fromdate").substring(0, 10));
        days.put("todate", q.get("todate").substring(0, 10));
        JSONArray rows = new JSONArray();
        double km = 0, fuel = 0;
        for (JSONObject d : inRange(v.getJSONArray("days"), days)) {
            String date = display(d.getString("when")).substring(0, 10);
            JSONObject row = new JSONObject().put("date", date).put("fromdatetime", d.getString("from"))
                    .put("todatetime", d.getString("to")).put("quangduong", String.format(Locale.US, "%.1f km", d.getDouble("km")))
                    .put("NLTH", String.format(Locale.US, "%.1f lít", d.getDouble("fuel")));
            if (total) {
                for (String key : new String[]{"QuaTocDo", "DungDo", "BatTatMay", "BatTatDieuHoa", "DongMoCua"}) {
                    row.put(key, String.valueOf(d.getInt(key)));
                }
            }
            rows.put(row);
            km += d.getDouble("km");
            fuel += d.getDouble("fuel");
        }
        if (rows.length() == 0) {
            return statusElement("OK", "Không có dữ liệu", 1, 1);
        }
        return rows.put(new JSONObject().put("Tongkm", String.format(Locale.US, "%.1f km", km))
                .put("TongNLTH", String.format(Locale.US, "%.1f lít", fuel)));
    }

    /** Both dates empty: the last 7 days. */
    private JSONArray notifications(JSONObject user, Map<String, String> q) throws JSONException {
        if (user == null) {
            return statusElement("FAIL", SESSION_EXPIRED, 0, 0);
        }
        Map<String, String> range = new HashMap<>(q);
        String now = TIME.format(new Date());
        if (q.get("fromdate").isEmpty() && q.get("todate").isEmpty()) {
            range.put("fromdate", TIME.format(new Date(System.currentTimeMillis() - 7 * 86400000L)).substring(0, 10));
        }
        range.put("fromdate", range.get("fromdate").isEmpty() ? "0000" : range.get("fromdate"));
        range.put("todate", range.get("todate").isEmpty() ? now : range.get("todate"));
        JSONArray rows = new JSONArray();
        for (JSONObject n : inRange(data.getJSONArray("notifications"), range)) {
            if (n.getInt("UserID") == user.getInt("Userid")) {
                JSONObject row = new JSONObject().put("CreateDate", display(n.getString("when")));
                for (String key : new String[]{"Id", "UserID", "NotificationType", "Title", "Body", "Content", "Send_Successfully", "Read"}) {
                    row.put(key, n.get(key));
                }
                rows.put(row);
            }
        }
        return rows.length() > 0 ? rows : statusElement("OK", "Không có thông báo", 1, 1);
    }

    private JSONArray notificationTypes(JSONObject user) throws JSONException {
        if (user == null) {
            return new JSONArray().put(new JSONObject().put("Status", "FAIL").put("Msg", SESSION_EXPIRED));
        }
        JSONArray chosen = user.getJSONArray("notificationTypes");
        JSONArray rows = new JSONArray();
        for (JSONObject t : list(data.getJSONArray("notificationTypes"))) {
            boolean use = false;
            for (int i = 0; i < chosen.length(); i++) {
                use |= chosen.getInt(i) == t.getInt("ID");
            }
            rows.put(new JSONObject().put("ID", t.getInt("ID")).put("NotificationType", t.getString("NotificationType"))
                    .put("Active", true).put("UserID", user.getInt("Userid")).put("Use", use));
        }
        return rows;
    }

    /** ids: "3,7,12", or "" for none. */
    private static JSONObject settingSave(JSONObject user, String ids) throws JSONException {
        JSONArray chosen = new JSONArray();
        for (String id : ids.split(",")) {
            if (!id.isEmpty()) {
                chosen.put(Integer.parseInt(id));
            }
        }
        user.put("notificationTypes", chosen);
        return new JSONObject().put("Status", "OK");
    }

    //endregion

    //region Fences

    private JSONArray fenceList(JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject f : list(data.getJSONArray("fences"))) {
            if (f.getInt("UserID") == user.getInt("Userid")) {
                rows.put(new JSONObject(f.toString()).put("CreateDate", display(f.getString("when"))));
            }
        }
        return rows;
    }

    private JSONObject fence(JSONObject user, int fenceId) throws JSONException {
        for (JSONObject f : list(data.getJSONArray("fences"))) {
            if (f.getInt("FenceID") == fenceId && f.getInt("UserID") == user.getInt("Userid")) {
                return f;
            }
        }
        return null;
    }

    /** FenceID 0 creates a fence. */
    private JSONObject fenceUpdate(JSONObject user, Map<String, String> q) throws JSONException {
        int fenceId = Integer.parseInt(q.get("fenceid"));
        JSONObject f = user == null || fenceId == 0 ? null : fence(user, fenceId);
        String msg = user == null ? SESSION_EXPIRED
                : fenceId != 0 && f == null ? "Không tìm thấy hàng rào"
                : q.get("name").trim().isEmpty() ? "Tên hàng rào không được để trống"
                : d(q, "r") <= 0 ? "Bán kính phải lớn hơn 0" : "";
        if (!msg.isEmpty()) {
            return new JSONObject().put("Code", 0).put("Msg", msg);
        }
        if (f == null) {
            int last = 0;
            for (JSONObject other : list(data.getJSONArray("fences"))) {
                last = Math.max(last, other.getInt("FenceID"));
            }
            f = new JSONObject().put("FenceID", last + 1).put("UserID", user.getInt("Userid")).put("when", TIME.format(new Date()));
            data.getJSONArray("fences").put(f);
        }
        f.put("Name", q.get("name")).put("Type", Integer.parseInt(q.get("type"))).put("Lat", d(q, "lat")).put("Lng", d(q, "lng"))
                .put("R", d(q, "r")).put("List_LatLng", q.get("list_latlng")).put("Alert_In", Integer.parseInt(q.get("alert_in")))
                .put("Alert_Out", Integer.parseInt(q.get("alert_out"))).put("Active", Integer.parseInt(q.get("active")));
        return new JSONObject().put("Code", 1).put("Msg", "Cập nhật thành công");
    }

    private JSONObject fenceDelete(JSONObject user, int fenceId) throws JSONException {
        JSONObject f = user == null ? null : fence(user, fenceId);
        if (f == null) {
            return new JSONObject().put("Code", 0).put("Msg", user == null ? SESSION_EXPIRED : "Không tìm thấy hàng rào");
        }
        JSONArray fences = data.getJSONArray("fences");
        for (int i = 0; i < fences.length(); i++) {
            if (fences.getJSONObject(i) == f) {
                fences.remove(i);
            }
        }
        return new JSONObject().put("Code", 1).put("Msg", "");
    }

    //endregion

    //region Camera

    private JSONArray cameraImage(JSONObject v, Map<String, String> q) throws JSONException {
        if (v == null || v.getInt("CameraND10") == 0) {
            return new JSONArray().put(new JSONObject().put("msg", "Xe không có camera"));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject image : inRange(v.getJSONArray("images"), q)) {
            rows.put(new JSONObject().put("msg", "").put("time", display(image.getString("when")))
                    .put("url", url() + "media/" + image.getString("file")).put("camid", image.getInt("camid"))
                    .put("lat", image.getDouble("lat")).put("lng", image.getDouble("lng")));
        }
        return rows.length() > 0 ? rows : new JSONArray().put(new JSONObject().put("msg", "Không có hình ảnh trong khoảng thời gian này"));
    }

    /** Opens (or closes) the camera's live stream; its URL is a file this server serves. */
    private JSONObject cameraLive(JSONObject v, boolean open) throws JSONException {
        if (v == null || v.getInt("CameraND10") == 0) {
            return new JSONObject().put("ok", "FAIL").put("msg", "Xe không có camera");
        }
        v.put("streaming", open);
        return new JSONObject().put("ok", "OK").put("url", url() + "media/" + v.getString("live"));
    }

    private JSONArray cameraFiles(JSONObject v, Map<String, String> q) throws JSONException {
        JSONArray rows = new JSONArray();
        if (v != null) {
            for (JSONObject f : inRange(v.getJSONArray("files"), q)) {
                String time = display(f.getString("when"));
                rows.put(new JSONObject().put("Filename", f.getString("file"))
                        .put("Filename_display", "Cam " + f.getInt("camid") + " - " + time)
                        .put("Time", time).put("CamID", f.getInt("camid")));
            }
        }
        return rows;
    }

    private Object cameraFile(JSONObject v, String filename) throws JSONException {
        if (v != null) {
            for (JSONObject f : list(v.getJSONArray("files"))) {
                if (f.getString("file").equals(filename)) {
                    return new File(media, f.getString("media"));
                }
            }
        }
        return "not found";
    }

    //endregion

    //region Places and routes

    private String nearestPlace(double lat, double lng) throws JSONException {
        String address = "";
        double best = Double.MAX_VALUE;
        for (JSONObject place : list(data.getJSONArray("places"))) {
            double metres = distance(lat, lng, place.getDouble("lat"), place.getDouble("lng"));
            if (metres < best) {
                best = metres;
                address = place.getString("address");
            }
        }
        return address;
    }

    /** A straight route in ten steps, as an encoded polyline, with its length. */
    static JSONObject directions(String origin, String destination) throws JSONException {
        try {
            // Origin and destination must each be "lat,lng". The Directions API also takes
            // addresses or place names, but here anything else ends in the catch and gives
            // INVALID_REQUEST.
            String[] o = origin.split(","), t = destination.split(",");
            double lat1 = Double.parseDouble(o[0]), lng1 = Double.parseDouble(o[1]);
            double lat2 = Double.parseDouble(t[0]), lng2 = Double.parseDouble(t[1]);
            List<double[]> points = new ArrayList<>();
            // The route is a straight line cut into ten equal steps of latitude and longitude,
            // unlike the Directions API, which follows roads.
            for (int i = 0; i <= 10; i++) {
                points.add(new double[]{lat1 + (lat2 - lat1) * i / 10, lng1 + (lng2 - lng1) * i / 10});
            }
            // The reported length is the great-circle distance of that line, not the road distance
            // that the Directions API gives.
            double metres = distance(lat1, lng1, lat2, lng2);
            String text = metres < 1000 ? Math.round(metres) + " m" : String.format(Locale.US, "%.1f km", metres / 1000);
            // Each leg carries only a distance and one step's polyline. The Directions API also
            // gives duration, start and end locations, and an overview_polyline for each route.
            JSONObject leg = new JSONObject().put("distance", new JSONObject().put("text", text).put("value", Math.round(metres)))
                    .put("steps", new JSONArray().put(new JSONObject().put("polyline", new JSONObject().put("points", encode(points)))));
            return new JSONObject().put("status", "OK").put("routes", new JSONArray().put(new JSONObject().put("legs", new JSONArray().put(leg))));
        } catch (RuntimeException ex) {
            return new JSONObject().put("status", "INVALID_REQUEST").put("routes", new JSONArray());
        }
    }

    /** Encoded polyline format: zig-zag signed deltas of degrees x 1e5, 5 bits a character. */
    static String encode(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[]{lat - lastLat, lng - lastLng}) {
                long value = delta < 0 ? ~(delta << 1) : delta << 1;
                while (value >= 0x20) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                    value >>= 5;
                }
                out.append((char) (value + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    /** Degrees clockwise from north. */
    private static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double y = Math.sin(Math.toRadians(lng2 - lng1)) * Math.cos(Math.toRadians(lat2));
        double x = Math.cos(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                - Math.sin(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(lng2 - lng1));
        return (int) ((Math.toDegrees(Math.atan2(y, x)) + 360) % 360);
    }

    //endregion

    private static double d(Map<String, String> q, String key) {
        return Double.parseDouble(q.get(key));
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }
}
