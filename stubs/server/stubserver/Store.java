// Replaces the app's server for local runs and tests: the in-memory data (users, sessions, SMS codes,
// projects, orders, photos, notices, version, uploaded images), loaded at start from seed.json.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

/** All state; callers hold the Store's monitor while they read or change it (images excepted). */
final class Store {
    final String host;                                                  // "http://127.0.0.1:PORT/"
    final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();   // user_id -> user
    final Map<String, JSONObject> projects = new LinkedHashMap<String, JSONObject>(); // name -> project
    final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();   // order_num -> order
    final Map<String, String> sessions = new HashMap<String, String>(); // sessionid -> user_id
    final Map<String, String> codes = new HashMap<String, String>();    // phone -> last SMS code
    final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>(); // uri -> bytes
    final JSONArray notices;
    final JSONObject version;
    final SecureRandom random = new SecureRandom();
    private int nextUserId = 1000, nextPhotoId = 0;

    Store(String seedPath, String host) throws IOException {
        this.host = host;
        String text = new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8);
        JSONObject seed = JSON.parseObject(text, Feature.OrderedField);
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            users.put(u.getString("user_id"), u);
            nextUserId = Math.max(nextUserId, u.getIntValue("user_id"));
        }
        for (Object o : seed.getJSONArray("projects")) {
            JSONObject p = (JSONObject) o;
            projects.put(p.getString("project_name"), p);
        }
        for (Object o : seed.getJSONArray("orders")) {
            JSONObject ord = (JSONObject) o;
            if (ord.getJSONArray("done") == null) ord.put("done", new JSONArray());
            if (ord.getJSONArray("photos") == null) ord.put("photos", new JSONArray());
            for (Object p : ord.getJSONArray("photos"))
                nextPhotoId = Math.max(nextPhotoId, ((JSONObject) p).getIntValue("photo_id"));
            orders.put(ord.getString("order_num"), ord);
        }
        notices = seed.getJSONArray("notices");
        version = seed.getJSONObject("version");
    }

    // ---------------------------------------------------------------- users, sessions, codes

    JSONObject userByPhone(String phone) {
        if (phone == null) return null;
        for (JSONObject u : users.values()) if (phone.trim().equals(u.getString("phone_num"))) return u;
        return null;
    }

    String newUserId() { return String.valueOf(++nextUserId); }

    int newPhotoId() { return ++nextPhotoId; }

    String newSession(String userId) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, userId);
        return sid;
    }

    /** The user of a live session whose user_id matches, else null. */
    JSONObject sessionUser(String userId, String sid) {
        if (userId == null || sid == null || !userId.equals(sessions.get(sid))) return null;
        JSONObject u = users.get(userId);
        return u != null && u.getIntValue("user_status") == 2 ? u : null;
    }

    String sendCode(String phone) {
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(phone, code);
        return code;
    }

    boolean codeOk(String phone, String code) {
        return phone != null && code != null && code.trim().equals(codes.get(phone));
    }

    // ---------------------------------------------------------------- projects and order state

    JSONArray steps(JSONObject order) {
        JSONObject p = projects.get(order.getString("project_name"));
        return p == null ? new JSONArray() : p.getJSONArray("steps");
    }

    JSONObject step(JSONObject order, String stepName) {
        for (Object s : steps(order))
            if (((JSONObject) s).getString("step_name").equals(stepName)) return (JSONObject) s;
        return null;
    }

    /** The done entry [step_name, finish_time, form_data?] of a step, or null. */
    JSONArray done(JSONObject order, String stepName) {
        for (Object d : order.getJSONArray("done"))
            if (((JSONArray) d).getString(0).equals(stepName)) return (JSONArray) d;
        return null;
    }

    /** Index of the first step not yet done; steps().size() when every step is done. */
    int current(JSONObject order) {
        JSONArray st = steps(order);
        for (int i = 0; i < st.size(); i++)
            if (done(order, st.getJSONObject(i).getString("step_name")) == null) return i;
        return st.size();
    }

    boolean isOpen(JSONObject order) { return empty(order.getString("executor_id")); }

    boolean isFinished(JSONObject order) { return !isOpen(order) && current(order) >= steps(order).size(); }

    String statusText(JSONObject order) {
        if (isOpen(order)) return "待接单";
        if (isFinished(order)) return "已完成";
        return "进行中：" + steps(order).getJSONObject(current(order)).getString("step_name");
    }

    void markDone(JSONObject order, String stepName, JSONObject formData) {
        JSONArray d = new JSONArray();
        d.add(stepName);
        d.add(now());
        if (formData != null) d.add(formData);
        order.getJSONArray("done").add(d);
    }

    /** Completes photo steps whose every position holds an approved photo and none awaiting review. */
    void advanceByPhotos(JSONObject order) {
        while (!isOpen(order) && !isFinished(order)) {
            JSONObject st = steps(order).getJSONObject(current(order));
            JSONArray dirs = st.getJSONArray("photo_dirs");
            if (dirs == null || dirs.isEmpty()) return;
            for (Object d : dirs)
                for (Object p : ((JSONObject) d).getJSONArray("positions")) {
                    boolean ok = false;
                    for (Object ph : order.getJSONArray("photos")) {
                        JSONObject x = (JSONObject) ph;
                        if (!x.getString("step_name").equals(st.getString("step_name"))
                                || !x.getString("photo_type_name").equals(((JSONObject) d).getString("photo_type_name"))
                                || !x.getString("photo_position").equals(((JSONObject) p).getString("photo_position")))
                            continue;
                        if (x.getIntValue("photo_status") == 0) return;            // still awaiting review
                        ok |= x.getIntValue("photo_status") == 1;
                    }
                    if (!ok) return;
                }
            markDone(order, st.getString("step_name"), null);
        }
    }

    /** Bumps change_time_stamp (seconds) so the client shows a red dot. */
    void touch(JSONObject order) {
        long now = System.currentTimeMillis() / 1000;
        order.put("change_time_stamp", Math.max(now, order.getLongValue("change_time_stamp") + 1));
    }

    JSONObject photo(JSONObject order, int photoId) {
        for (Object p : order.getJSONArray("photos"))
            if (((JSONObject) p).getIntValue("photo_id") == photoId) return (JSONObject) p;
        return null;
    }

    // ---------------------------------------------------------------- helpers

    /** Absolute URL for a stored image reference (relative refs are served by this server). */
    String url(String ref) {
        if (empty(ref) || ref.contains("http")) return ref == null ? "" : ref;
        return host + (ref.startsWith("/") ? ref.substring(1) : ref);
    }

    static boolean empty(String s) { return s == null || s.trim().isEmpty(); }

    static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()); }

    /** Image bytes for a GET; seed references ("seed/...") get a generated placeholder. */
    byte[] image(String uri) {
        byte[] b = images.get(uri);
        if (b == null && uri.startsWith("seed/")) {
            b = placeholder(uri);
            if (b != null) images.put(uri, b);
        }
        return b;
    }

    private static byte[] placeholder(String uri) {
        try {
            int c = uri.hashCode() | 0x808080;
            BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 180; y++)
                for (int x = 0; x < 240; x++) img.setRGB(x, y, ((x + y) / 20) % 2 == 0 ? c : 0xF0F0F0);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Throwable t) {
            return null;
        }
    }

    /** A downscaled copy (longest side at most 200 px); the original when it cannot be decoded. */
    static byte[] thumbnail(byte[] src) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(src));
            if (in == null) return src;
            int k = (Math.max(in.getWidth(), in.getHeight()) + 199) / 200;
            if (k <= 1) return src;
            BufferedImage out = new BufferedImage(Math.max(1, in.getWidth() / k), Math.max(1, in.getHeight() / k),
                    BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < out.getHeight(); y++)
                for (int x = 0; x < out.getWidth(); x++) out.setRGB(x, y, in.getRGB(x * k, y * k));
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            return ImageIO.write(out, "jpg", b) ? b.toByteArray() : src;
        } catch (Throwable t) {
            return src;
        }
    }

    static String contentType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return "image/jpeg";
        if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P') return "image/png";
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') return "image/gif";
        if (b.length > 11 && b[8] == 'W' && b[9] == 'E' && b[10] == 'B') return "image/webp";
        return "application/octet-stream";
    }

    static String extension(byte[] b) {
        String t = contentType(b);
        return t.startsWith("image/") ? "." + t.substring(6).replace("jpeg", "jpg") : ".bin";
    }
}
