// Replaces the app's server for local runs and tests: a small working backend on 127.0.0.1 that
// serves the JSON API the client posts to (Define.RISING_URL + path) and the uploaded images.
//   command line:  java -cp <classes>:<fastjson.jar> stubserver.Backend [port] [seed.json]
//   in a test:     Backend b = Backend.start(0); ... b.baseUrl() ... b.lastCode(phone) ... b.stop();
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Backend {
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** Paths whose requests carry user_id + sessionid; they answer code 10 without a live session. */
    private static final Set<String> SESSION_PATHS = new HashSet<String>(Arrays.asList(
            "base/get_notice", "user/logout", "user/change_passwd", "user/save_userinfo_d", "user/get_userinfo", "user/save_portrait",
            "user/reset_phone_num", "order/query", "order/query_wait_accept_order", "order/get_order_info",
            "order/accept_order", "order/execute_order_step", "order/get_order_progress",
            "order/get_order_photo_dir", "order/get_order_photo", "order/save_order_photo",
            "order/check_order_photo", "order/delete_order_photo", "order/get_order_acceptance_criteria",
            "order/get_project_name", "order/get_product_line", "order/get_step_name",
            "order/list_wait_evaluation_order", "order/get_order_evaluate", "order/evaluate_order"));

    /** Profile fields stored from register_d / save_userinfo_d(_by_account) when sent. */
    private static final String[] PROFILE_IN = {"email", "user_name", "identity_num", "province", "city", "address",
            "collection_account_type", "payee", "collection_account", "skill", "service_area_province",
            "service_area_city", "service_type", "education", "user_portrait", "id_card_positive_photo",
            "id_card_back_photo"};
    /** Fields get_userinfo(_by_account) must always return (EditUserInfoView reads them all). */
    private static final String[] PROFILE_OUT = {"phone_num", "email", "user_name", "identity_num",
            "id_card_positive_photo", "id_card_back_photo", "province", "city", "address", "collection_account",
            "payee", "skill", "service_area_province", "service_area_city", "service_type", "education"};

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final String host;

    private Backend(int port, String seedPath) throws IOException {
        // The server is bound to the loopback address only, so unlike the real server it answers
        // only clients on this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        host = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        store = new Store(seedPath, host);
        pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) { serve(ex); }
        });
        server.setExecutor(pool);
        server.start();
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the seed from -Dstubserver.seed or the default. */
    public static Backend start(int port) throws IOException {
        return start(port, System.getProperty("stubserver.seed", DEFAULT_SEED));
    }

    public static Backend start(int port, String seedPath) throws IOException {
        return new Backend(port, seedPath);
    }

    /** The value for Define.RISING_URL, e.g. "http://127.0.0.1:18080/app/". */
    public String baseUrl() { return host + "app/"; }

    /** The image_host the server answers, e.g. "http://127.0.0.1:18080/". */
    public String imageHost() { return host; }

    public int port() { return server.getAddress().getPort(); }

    /** The last SMS code sent to a phone number (what get_validate_code "texted"), or null. */
    public String lastCode(String phone) {
        synchronized (store) { return store.codes.get(phone); }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Backend b = start(port, args.length > 1 ? args[1] : System.getProperty("stubserver.seed", DEFAULT_SEED));
        System.out.println("Stub server listening. Set Define.RISING_URL = \"" + b.baseUrl() + "\"");
        System.out.flush();
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if ("GET".equals(method) || "HEAD".equals(method)) {
                byte[] img = store.image(path.substring(1));
                if (img == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, Store.contentType(img), "HEAD".equals(method) ? null : img);
                }
                return;
            }
            int i = path.lastIndexOf("/app/");
            JSONObject res;
            if (!"POST".equals(method) || i < 0) {
                res = err(404, "未知接口");
            } else {
                String route = path.substring(i + 5);
                while (route.endsWith("/")) route = route.substring(0, route.length() - 1);
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
                JSONObject req = null;
                try {
                    req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body, Feature.OrderedField);
                } catch (Exception e) {
                    req = null;
                }
                if (req == null) {
                    res = err(11, "请求格式错误");
                } else {
                    synchronized (store) { res = dispatch(route, req); }
                    if (res == null) res = err(404, "未知接口");
                }
            }
            send(ex, 200, "application/json; charset=utf-8", res.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "application/json; charset=utf-8",
                        err(500, "服务器内部错误").toJSONString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) { }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static JSONObject ok() {
        JSONObject r = new JSONObject(true);
        r.put("code", 1);
        r.put("msg", "成功");
        return r;
    }

    private static JSONObject err(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    private static String str(JSONObject o, String key) {
        String s = o.getString(key);
        return s == null ? "" : s;
    }

    private static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean isPhone(String s) { return s != null && s.matches("\\d{11}"); }

    // ---------------------------------------------------------------- API

    private JSONObject dispatch(String route, JSONObject req) {
        JSONObject me = null;
        if (SESSION_PATHS.contains(route)) {
            me = store.sessionUser(req.getString("user_id"), req.getString("sessionid"));
            if (me == null) return err(10, "登录信息已过期，请重新登录");
        }
        String type = me == null ? "" : me.getString("user_type");
        String myId = me == null ? "" : me.getString("user_id");
        JSONObject order = req.containsKey("order_num") ? store.orders.get(req.getString("order_num")) : null;
        if (route.startsWith("order/") && req.containsKey("order_num") && order == null) return err(11, "订单不存在");

        if ("base/check_version".equals(route)) {
            JSONObject v = store.version, r = ok();
            boolean newer = req.getIntValue("version_code") < v.getIntValue("version_code");
            r.put("has_new", newer ? 1 : 0);
            if (newer) {
                r.put("version_code", v.getIntValue("version_code"));
                r.put("version_name", str(v, "version_name"));
                r.put("update_log", str(v, "update_log"));
                r.put("apk_url", store.url(v.getString("apk_url")));
                r.put("publish_time", str(v, "publish_time"));
            }
            return r;
        }
        if ("base/get_notice".equals(route)) {
            JSONObject r = ok();
            int max = 0;
            for (Object n : store.notices) max = Math.max(max, ((JSONObject) n).getIntValue("notice_id"));
            r.put("max_notice_id", max);
            r.put("notice_list", store.notices);
            return r;
        }
        if ("user/login".equals(route)) {
            JSONObject u = store.userByPhone(req.getString("account"));
            String pw = req.getString("passwd");
            if (u == null || pw == null || !pw.trim().equalsIgnoreCase(u.getString("passwd")))
                return err(11, "账号或密码错误");
            int status = u.getIntValue("user_status");
            JSONObject r = ok();
            r.put("user_status", status);
            if (status == 3) r.put("reason_not_passed", str(u, "reason_not_passed"));
            if (status == 2) {
                r.put("user_id", u.getString("user_id"));
                r.put("user_name", str(u, "user_name"));
                r.put("sessionid", store.newSession(u.getString("user_id")));
                r.put("user_type", u.getString("user_type"));
                if (!Store.empty(u.getString("user_portrait"))) r.put("user_portrait", store.url(u.getString("user_portrait")));
                u.put("push_token", str(req, "push_token"));
            }
            return r;
        }
        if ("user/logout".equals(route)) {
            store.sessions.remove(req.getString("sessionid"));
            me.remove("push_token");
            return ok();
        }
        if ("common/get_validate_code".equals(route)) {
            String phone = req.getString("phone_num");
            if (!isPhone(phone)) return err(11, "手机号格式错误");
            String code = store.sendCode(phone);
            // No text message is sent here. The code is only printed to standard output and kept
            // in the store, where lastCode reads it back for tests.
            System.out.println("[SMS] to " + phone + ": 验证码 " + code);
            return ok();
        }
        if ("user/register_d".equals(route)) {
            String phone = req.getString("phone_num");
            if (!isPhone(phone)) return err(11, "手机号格式错误");
            if (store.userByPhone(phone) != null) return err(11, "该手机号已注册");
            if (!store.codeOk(phone, req.getString("validate_code"))) return err(105, "验证码错误");
            if (Store.empty(req.getString("passwd"))) return err(11, "密码不能为空");
            if (Store.empty(req.getString("user_name"))) return err(11, "真实姓名不能为空");
            JSONObject u = new JSONObject(true);
            u.put("user_id", store.newUserId());
            u.put("phone_num", phone);
            u.put("passwd", req.getString("passwd").trim().toLowerCase());
            u.put("user_type", "D");
            u.put("user_status", 1);
            u.put("reason_not_passed", "");
            copyProfile(req, u);
            store.users.put(u.getString("user_id"), u);
            store.codes.remove(phone);
            return ok();
        }
        if ("user/save_userinfo_d".equals(route)) {
            // An email or Alipay change comes with the account password (as typed) and an SMS code.
            String phone = me.getString("phone_num");
            if (req.containsKey("validate_code") && !store.codeOk(phone, req.getString("validate_code")))
                return err(105, "验证码错误");
            if (req.containsKey("passwd") && !md5(str(req, "passwd")).equalsIgnoreCase(me.getString("passwd")))
                return err(11, "密码错误");
            if (req.containsKey("validate_code")) store.codes.remove(phone);
            copyProfile(req, me);
            return ok();
        }
        if ("user/get_userinfo".equals(route)) return profile(me);
        if ("user/get_userinfo_by_account".equals(route) || "user/save_userinfo_d_by_account".equals(route)) {
            JSONObject u = store.userByPhone(req.getString("account"));
            if (u == null) return err(11, "账号不存在");
            int status = u.getIntValue("user_status");
            if (route.startsWith("user/get")) {
                if (status != 3 && status != 1) return err(11, "该账号的资料不能按账号读取");
                return profile(u);
            }
            if (status != 3) return err(11, "该账号的资料不需要重新提交");
            copyProfile(req, u);
            u.put("user_status", 1);
            u.put("reason_not_passed", "");
            return ok();
        }
        if ("user/save_portrait".equals(route)) {
            if (Store.empty(req.getString("user_portrait"))) return err(11, "头像地址为空");
            me.put("user_portrait", req.getString("user_portrait"));
            return ok();
        }
        if ("user/reset_phone_num".equals(route)) {
            String np = req.getString("phone_num");
            if (!isPhone(np)) return err(11, "手机号格式错误");
            JSONObject other = store.userByPhone(np);
            if (other != null && other != me) return err(11, "该手机号已被使用");
            String old = me.getString("phone_num");
            if (!store.codeOk(old, req.getString("validate_code")) || !store.codeOk(np, req.getString("validate_code_new")))
                return err(105, "验证码错误");
            store.codes.remove(old);
            store.codes.remove(np);
            me.put("phone_num", np);
            return ok();
        }
        if ("user/reset_passwd".equals(route) || "user/change_passwd".equals(route)) {
            boolean reset = route.endsWith("reset_passwd");
            JSONObject u = reset ? store.userByPhone(req.getString("account")) : me;
            if (u == null) return err(11, "账号不存在");
            if (reset && !"D".equals(u.getString("user_type"))) return err(11, "仅有个体服务商可使用此功能");
            if (!reset && !str(req, "original_passwd").trim().equalsIgnoreCase(u.getString("passwd")))
                return err(11, "原密码错误");
            if (!store.codeOk(u.getString("phone_num"), req.getString("validate_code"))) return err(105, "验证码错误");
            if (Store.empty(req.getString("passwd"))) return err(11, "密码不能为空");
            u.put("passwd", req.getString("passwd").trim().toLowerCase());
            store.codes.remove(u.getString("phone_num"));
            return ok();
        }
        if ("common/upload_image".equals(route)) return uploadImage(req);
        if ("order/query".equals(route)) return query(req, me);
        if ("order/query_wait_accept_order".equals(route)) {
            JSONArray types = req.getJSONArray("order_type_list");
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject o : store.orders.values())
                if (store.isOpen(o) && (types == null || types.isEmpty() || types.contains(o.getString("order_type"))))
                    list.add(o);
            JSONArray out = new JSONArray();
            for (JSONObject o : page(list, req)) {
                JSONObject a = new JSONObject(true);
                for (String k : new String[]{"order_num", "store_name", "store_address", "order_type", "order_price",
                        "required_completion_time"}) a.put(k, str(o, k));
                out.add(a);
            }
            JSONObject r = ok();
            r.put("wait_accept_order_basic_list", out);
            return r;
        }
        if (route.startsWith("order/") && order == null && Arrays.asList("order/get_order_info", "order/accept_order",
                "order/execute_order_step", "order/get_order_progress", "order/get_order_photo_dir",
                "order/get_order_photo", "order/save_order_photo", "order/check_order_photo", "order/delete_order_photo",
                "order/get_order_acceptance_criteria", "order/get_order_evaluate", "order/evaluate_order").contains(route))
            return err(11, "缺少订单号");
        if ("order/get_order_info".equals(route)) {
            JSONObject r = ok();
            JSONObject ex = store.users.get(str(order, "executor_id")), fo = store.users.get(str(order, "rising_follower_id"));
            r.put("project_name", str(order, "project_name"));
            r.put("product_line", str(order, "product_line"));
            r.put("store_address", str(order, "store_address"));
            r.put("service_provider_name", ex == null ? "" : str(ex, "user_name"));
            r.put("service_provider_phone_num", ex == null ? "" : str(ex, "phone_num"));
            r.put("rising_follower_name", fo == null ? "" : str(fo, "user_name"));
            r.put("rising_follower_phone_num", fo == null ? "" : str(fo, "phone_num"));
            r.put("rising_follower_id", str(order, "rising_follower_id"));
            return r;
        }
        if ("order/accept_order".equals(route)) {
            if (!"D".equals(type)) return err(11, "仅个体服务商可以接单");
            JSONObject r = ok();
            if (!store.isOpen(order)) {
                r.put("result", 0);
                r.put("msg", "该订单已被接单");
                return r;
            }
            order.put("executor_id", myId);
            store.markDone(order, store.steps(order).getJSONObject(0).getString("step_name"), null);
            store.touch(order);
            r.put("result", 1);
            return r;
        }
        if ("order/execute_order_step".equals(route)) {
            if (!myId.equals(order.getString("executor_id"))) return err(11, "您不是该订单的执行人");
            String name = str(req, "step_name");
            JSONObject st = store.step(order, name);
            if (st == null || !st.getBooleanValue("executable")) return err(11, "该步骤不能在此执行");
            if (store.done(order, name) != null) return err(11, "该步骤已执行");
            if (store.current(order) != store.steps(order).indexOf(st)) return err(107, "订单还不能执行该步骤");
            JSONObject form = req.getJSONObject("form_data");
            if (form == null || form.isEmpty()) return err(11, "表单数据为空");
            store.markDone(order, name, form);
            store.advanceByPhotos(order);
            store.touch(order);
            return ok();
        }
        if ("order/get_order_progress".equals(route)) return progress(order);
        if ("order/get_order_photo_dir".equals(route) || "order/get_order_acceptance_criteria".equals(route)) {
            boolean full = route.endsWith("photo_dir");
            JSONArray steps = store.steps(order), out = new JSONArray();
            int cur = store.current(order);
            for (int i = 0; i < steps.size(); i++) {
                JSONObject st = steps.getJSONObject(i);
                JSONArray dirs = st.getJSONArray("photo_dirs");
                if (dirs == null) continue;
                for (Object o : dirs) {
                    JSONObject d = (JSONObject) o, e = new JSONObject(true);
                    if (full) e.put("can_upload_photos", !store.isOpen(order) && i <= cur ? 1 : 0);
                    e.put("photo_guide", str(d, "photo_guide"));
                    e.put("photo_type_name", str(d, "photo_type_name"));
                    e.put("step_name", st.getString("step_name"));
                    if (full) {
                        JSONArray pos = new JSONArray();
                        for (Object p : d.getJSONArray("positions")) {
                            JSONObject q = new JSONObject(true);
                            q.put("photo_position", ((JSONObject) p).getString("photo_position"));
                            String sample = ((JSONObject) p).getString("sample_photo");
                            if (!Store.empty(sample)) q.put("sample_photo", store.url(sample));
                            pos.add(q);
                        }
                        e.put("photo_position_object_list", pos);
                    }
                    out.add(e);
                }
            }
            JSONObject r = ok();
            r.put("order_photo_dir_list", out);
            return r;
        }
        if ("order/get_order_photo".equals(route)) {
            JSONArray out = new JSONArray();
            for (Object o : order.getJSONArray("photos")) {
                JSONObject p = (JSONObject) o;
                if (!p.getString("step_name").equals(req.getString("step_name"))
                        || !p.getString("photo_type_name").equals(req.getString("photo_type_name"))) continue;
                JSONObject e = new JSONObject(true);
                e.put("photo_id", p.getIntValue("photo_id"));
                e.put("photo_position", p.getString("photo_position"));
                e.put("small_photo", store.url(p.getString("small_photo")));
                e.put("photo", store.url(p.getString("photo")));
                e.put("photo_status", p.getIntValue("photo_status"));
                e.put("reason_not_passed", str(p, "reason_not_passed"));
                out.add(e);
            }
            JSONObject r = ok();
            r.put("order_photo_list", out);
            return r;
        }
        if ("order/save_order_photo".equals(route)) return savePhotos(req, order, myId);
        if ("order/check_order_photo".equals(route)) {
            if (!"B".equals(type) || !myId.equals(order.getString("rising_follower_id")))
                return err(11, "您不是该订单的跟进人，不能审核照片");
            JSONArray list = req.getJSONArray("order_photo_list");
            if (list == null) return err(11, "照片列表为空");
            for (Object o : list) {
                JSONObject e = (JSONObject) o;
                if (e.containsKey("photo_status") && store.photo(order, e.getIntValue("photo_id")) == null)
                    return err(11, "照片不存在：" + e.getIntValue("photo_id"));
            }
            for (Object o : list) {
                JSONObject e = (JSONObject) o;
                int s = e.getIntValue("photo_status");
                if (!e.containsKey("photo_status") || (s != 1 && s != 2)) continue;
                JSONObject p = store.photo(order, e.getIntValue("photo_id"));
                p.put("photo_status", s);
                p.put("reason_not_passed", s == 2 ? (Store.empty(e.getString("reason_not_passed"))
                        ? "审核未通过" : e.getString("reason_not_passed")) : "");
            }
            store.advanceByPhotos(order);
            store.touch(order);
            return ok();
        }
        if ("order/delete_order_photo".equals(route)) {
            if (!myId.equals(order.getString("executor_id"))) return err(11, "您不是该订单的执行人");
            JSONArray list = req.getJSONArray("order_photo_list");
            if (list == null || list.isEmpty()) return err(11, "照片列表为空");
            for (Object o : list) {
                JSONObject p = store.photo(order, ((JSONObject) o).getIntValue("photo_id"));
                if (p == null) return err(11, "照片不存在");
                if (p.getIntValue("photo_status") != 2) return err(11, "只能删除审核未通过的照片");
            }
            for (Object o : list) order.getJSONArray("photos").remove(store.photo(order, ((JSONObject) o).getIntValue("photo_id")));
            store.touch(order);
            return ok();
        }
        if ("order/get_project_name".equals(route) || "order/get_product_line".equals(route)
                || "order/get_step_name".equals(route)) {
            LinkedHashSet<String> names = new LinkedHashSet<String>();
            String only = req.getString("project_name");
            for (JSONObject p : store.projects.values()) {
                if (route.endsWith("project_name")) names.add(p.getString("project_name"));
                else if (route.endsWith("step_name"))
                    for (Object s : p.getJSONArray("steps")) names.add(((JSONObject) s).getString("step_name"));
                else if (Store.empty(only) || only.equals(p.getString("project_name")))
                    for (Object l : p.getJSONArray("product_lines")) names.add((String) l);
            }
            JSONObject r = ok();
            r.put(route.substring(10) + "_list", new JSONArray(new ArrayList<Object>(names)));
            return r;
        }
        if ("order/list_wait_evaluation_order".equals(route)) {
            List<JSONObject> list = new ArrayList<JSONObject>();
            String key = "A".equals(type) ? "customer_evaluation" : "B".equals(type) ? "rising_evaluation" : null;
            if (key != null)
                for (JSONObject o : visible(me)) if (store.isFinished(o) && o.getJSONObject(key) == null) list.add(o);
            JSONObject r = ok();
            r.put("order_basic_list", basics(list));
            return r;
        }
        if ("order/get_order_evaluate".equals(route)) {
            JSONObject r = ok();
            r.put("evaluation_status", evaluationKey(order, me) != null
                    && order.getJSONObject(evaluationKey(order, me)) == null ? 2 : 1);
            for (String k : new String[]{"customer_evaluation", "rising_evaluation"}) {
                JSONObject e = order.getJSONObject(k), out = new JSONObject(true);
                for (String f : new String[]{"quality_score", "delivery_score", "service_score"})
                    out.put(f, e == null ? 0 : e.getIntValue(f));
                out.put("evaluation_content", e == null ? "" : str(e, "evaluation_content"));
                r.put(k, out);
            }
            return r;
        }
        if ("order/evaluate_order".equals(route)) {
            if (!store.isFinished(order)) return err(11, "订单尚未完成，不能评价");
            String key = evaluationKey(order, me);
            if (key == null) return err(11, "您不能评价该订单");
            if (order.getJSONObject(key) != null) return err(11, "该订单已评价");
            JSONObject e = new JSONObject(true);
            for (String f : new String[]{"quality_score", "delivery_score", "service_score"}) {
                int v = req.getIntValue(f);
                if (v < 1 || v > 5) return err(11, "星级评价不能为零");
                e.put(f, v);
            }
            e.put("evaluation_content", str(req, "evaluation_content"));
            order.put(key, e);
            store.touch(order);
            return ok();
        }
        return null;
    }

    /** Which evaluation the user may write on this order once it is finished: A customer, B follower. */
    private String evaluationKey(JSONObject order, JSONObject me) {
        if (!store.isFinished(order)) return null;
        String id = me.getString("user_id"), t = me.getString("user_type");
        if ("A".equals(t) && id.equals(order.getString("customer_id"))) return "customer_evaluation";
        if ("B".equals(t) && id.equals(order.getString("rising_follower_id"))) return "rising_evaluation";
        return null;
    }

    private void copyProfile(JSONObject req, JSONObject u) {
        for (String k : PROFILE_IN) if (req.containsKey(k) && req.get(k) != null) u.put(k, req.getString(k));
    }

    private JSONObject profile(JSONObject u) {
        JSONObject r = ok();
        for (String k : PROFILE_OUT)
            r.put(k, k.startsWith("id_card") ? store.url(u.getString(k)) : str(u, k));
        return r;
    }

    /** Orders a user sees in order/query: A as customer, B as follower, C/D as executor. */
    private List<JSONObject> visible(JSONObject me) {
        String t = me.getString("user_type");
        String key = "A".equals(t) ? "customer_id" : "B".equals(t) ? "rising_follower_id"
                : "C".equals(t) || "D".equals(t) ? "executor_id" : null;
        List<JSONObject> list = new ArrayList<JSONObject>();
        if (key != null)
            for (JSONObject o : store.orders.values()) if (me.getString("user_id").equals(o.getString(key))) list.add(o);
        return list;
    }

    private JSONObject query(JSONObject req, JSONObject me) {
        boolean ongoing = req.getIntValue("is_ongoing") == 1;
        String kw = str(req, "keyword").trim();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject o : visible(me)) {
            if (ongoing && store.isFinished(o)) continue;
            if (!kw.isEmpty()) {
                boolean hit = false;
                for (String k : new String[]{"order_num", "store_name", "store_address", "project_name",
                        "product_line", "order_type"}) hit |= str(o, k).contains(kw);
                if (!hit) continue;
            }
            if (!Store.empty(req.getString("project_name")) && !req.getString("project_name").equals(o.getString("project_name"))) continue;
            if (!Store.empty(req.getString("product_line")) && !req.getString("product_line").equals(o.getString("product_line"))) continue;
            if (!place(req.getString("province"), o.getString("province"))) continue;
            if (!place(req.getString("city"), o.getString("city"))) continue;
            if (!stepMatch(o, req, "step1") || !stepMatch(o, req, "step2")) continue;
            list.add(o);
        }
        JSONObject r = ok();
        r.put("order_basic_list", basics(page(list, req)));
        return r;
    }

    /** True when no filter is given, or when both names agree ignoring a 省/市 suffix. */
    private static boolean place(String filter, String value) {
        if (Store.empty(filter)) return true;
        String a = filter.trim().replaceAll("(省|市|自治区|特别行政区)$", ""), b = value == null ? "" : value.replaceAll("(省|市|自治区|特别行政区)$", "");
        return !b.isEmpty() && (a.equals(b) || a.contains(b) || b.contains(a));
    }

    private boolean stepMatch(JSONObject o, JSONObject req, String key) {
        String step = req.getString(key);
        if (Store.empty(step)) return true;
        if (store.step(o, step) == null) return false;
        return (store.done(o, step) != null) == (req.getIntValue(key + "_status") == 1);
    }

    /** Newest order numbers first, then start_index / count_limit. */
    private static List<JSONObject> page(List<JSONObject> list, JSONObject req) {
        Collections.sort(list, new Comparator<JSONObject>() {
            public int compare(JSONObject a, JSONObject b) { return b.getString("order_num").compareTo(a.getString("order_num")); }
        });
        int from = Math.max(0, req.getIntValue("start_index"));
        int limit = req.containsKey("count_limit") ? Math.max(1, req.getIntValue("count_limit")) : 50;
        return from >= list.size() ? new ArrayList<JSONObject>() : list.subList(from, Math.min(list.size(), from + limit));
    }

    private JSONArray basics(List<JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) {
            JSONObject b = new JSONObject(true);
            b.put("change_time_stamp", o.getLongValue("change_time_stamp"));
            b.put("order_num", o.getString("order_num"));
            b.put("product_line", str(o, "product_line"));
            b.put("project_name", str(o, "project_name"));
            b.put("store_name", str(o, "store_name"));
            b.put("order_status", store.statusText(o));
            JSONArray photos = o.getJSONArray("photos");
            if (!photos.isEmpty()) b.put("small_photo", store.url(photos.getJSONObject(photos.size() - 1).getString("small_photo")));
            out.add(b);
        }
        return out;
    }

    private JSONObject progress(JSONObject order) {
        JSONArray steps = store.steps(order), out = new JSONArray();
        int cur = store.current(order), doneCount = 0;
        boolean open = store.isOpen(order);
        for (int i = 0; i < steps.size(); i++) {
            JSONObject st = steps.getJSONObject(i), e = new JSONObject(true);
            JSONArray d = store.done(order, st.getString("step_name"));
            if (d != null) doneCount++;
            e.put("can_executed", d != null || (i == cur && !open) ? 1 : 0);
            e.put("finish_time", d != null ? d.getString(1) : i == cur && !open ? "进行中" : "");
            e.put("is_completed", d != null ? 1 : 0);
            e.put("process_name", st.getString("process_name"));
            e.put("step_status", str(st, "step_status"));
            e.put("step_name", st.getString("step_name"));
            JSONArray form = new JSONArray();
            JSONObject fd = d != null && d.size() > 2 ? d.getJSONObject(2) : null;
            if (fd != null)
                for (Map.Entry<String, Object> en : fd.entrySet()) {
                    JSONObject c = new JSONObject(true);
                    c.put("column_name", en.getKey());
                    c.put("column_value", String.valueOf(en.getValue()));
                    form.add(c);
                }
            e.put("form_data_list", form);
            out.add(e);
        }
        JSONObject r = ok();
        r.put("finished_percent", steps.isEmpty() ? 0.0 : (double) doneCount / steps.size());
        r.put("order_progress_list", out);
        return r;
    }

    private JSONObject uploadImage(JSONObject req) {
        String data = req.getString("image_data");
        byte[] bytes = null;
        if (data != null) {
            int comma = data.indexOf(',');
            if (data.startsWith("data:") && comma > 0) data = data.substring(comma + 1);
            data = data.replaceAll("\\s", "");
            try {
                bytes = Base64.getDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                try { bytes = Base64.getUrlDecoder().decode(data); } catch (IllegalArgumentException e2) { bytes = null; }
            }
        }
        if (bytes == null || bytes.length == 0) return err(11, "图片数据为空或无效");
        boolean orderPhoto = req.getIntValue("image_type") == 2;
        String dir = "upload/user/";
        if (orderPhoto) {
            String on = req.getString("order_code");
            if (on == null || store.orders.get(on) == null) return err(11, "订单不存在");
            dir = "upload/order/" + on + "/";
        }
        String name = dir + UUID.randomUUID().toString().replace("-", ""), ext = Store.extension(bytes);
        store.images.put(name + ext, bytes);
        JSONObject r = ok();
        r.put("image_host", host);
        r.put("image_uri", name + ext);
        if (orderPhoto) {
            byte[] small = Store.thumbnail(bytes);
            store.images.put(name + "_s" + Store.extension(small), small);
            r.put("small_image_uri", name + "_s" + Store.extension(small));
        }
        return r;
    }

    private JSONObject savePhotos(JSONObject req, JSONObject order, String myId) {
        if (!myId.equals(order.getString("executor_id"))) return err(11, "您不是该订单的执行人");
        JSONObject st = store.step(order, str(req, "step_name")), dir = null;
        if (st != null && st.getJSONArray("photo_dirs") != null)
            for (Object o : st.getJSONArray("photo_dirs"))
                if (((JSONObject) o).getString("photo_type_name").equals(req.getString("photo_type_name"))) dir = (JSONObject) o;
        if (dir == null) return err(11, "照片目录不存在");
        if (store.steps(order).indexOf(st) > store.current(order)) return err(11, "项目还未进行到该步骤");
        Set<String> positions = new HashSet<String>();
        for (Object p : dir.getJSONArray("positions")) positions.add(((JSONObject) p).getString("photo_position"));
        JSONArray list = req.getJSONArray("order_photo_list");
        if (list == null || list.isEmpty()) return err(11, "没有要提交的照片");
        for (Object o : list) {
            JSONObject e = (JSONObject) o;
            if (!positions.contains(e.getString("photo_position"))) return err(11, "拍照位置不存在：" + e.getString("photo_position"));
            if (Store.empty(e.getString("photo"))) return err(11, "照片地址为空");
        }
        for (Object o : list) {
            JSONObject e = (JSONObject) o;
            JSONObject p = e.getIntValue("photo_id") > 0 ? store.photo(order, e.getIntValue("photo_id")) : null;
            if (p != null && !e.containsKey("photo_status")) continue;   // resent unchanged
            if (p == null) {
                p = new JSONObject(true);
                p.put("photo_id", store.newPhotoId());
                p.put("step_name", st.getString("step_name"));
                p.put("photo_type_name", dir.getString("photo_type_name"));
                order.getJSONArray("photos").add(p);
            }
            p.put("photo_position", e.getString("photo_position"));
            p.put("photo", e.getString("photo"));
            p.put("small_photo", Store.empty(e.getString("small_photo")) ? e.getString("photo") : e.getString("small_photo"));
            p.put("photo_status", 0);
            p.put("reason_not_passed", "");
        }
        store.touch(order);
        return ok();
    }
}
