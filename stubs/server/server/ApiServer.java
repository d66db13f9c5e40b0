// Stand-in for the app's server (the real one can't be had): a small in-process HTTP server that answers the app's API calls from in-memory state loaded from stubs/server/data.json.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;

public final class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final String[][] PROFILE = { // user/update parameter -> stored field
            {"nickname", "nickName"}, {"introduce", "introduce"}, {"gender", "gender"}, {"type", "type"},
            {"workExperience", "work"}, {"areaId", "areaId"}, {"areaName", "areaName"}, {"storeId", "storeId"},
            {"storeName", "storeName"}, {"storeAddress", "storeAddress"}};
    private static final String[] INFO = {"id", "mobile", "nickName", "icon", "gender", "type", "areaId", "areaName",
            "work", "storeId", "storeName", "storeAddress", "introduce"};
    private static final Random RANDOM = new SecureRandom();

    private static HttpServer http;
    private static String base, basePath;
    private static JSONObject db;                                        // the data file's state, changed by calls
    private static final Map<String, Integer> tokens = new HashMap<>(); // token -> technician id
    private static final Map<String, String> codes = new HashMap<>();   // uuid + "\n" + mobile -> code
    private static final List<byte[]> images = new ArrayList<>();       // image n is images.get(n - 1)
    private static final List<JSONObject> feedback = new ArrayList<>(); // {techId, content, time}

    /** A refusal, answered as {"ret": ret, "reason": reason}. */
    private static final class Refused extends RuntimeException {
        final int ret;
        Refused(int ret, String reason) { super(reason); this.ret = ret; }
    }

    public static synchronized void start(String baseUrl) {
        if (http != null) return;
        base = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        URI uri = URI.create(base);
        basePath = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        reset();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), uri.getPort()), 0);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "api-server");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", ApiServer::handle);
            s.start();
            http = s;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the server on " + base, e);
        }
    }

    public static synchronized void reset() {
        try {
            File file = new File(System.getProperty("user.dir"), "stubs/server/data.json");
            db = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the server's data file", e);
        }
        tokens.clear();
        codes.clear();
        images.clear();
        feedback.clear();
    }

    // ---- HTTP ----

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            path = path.startsWith(basePath) ? path.substring(basePath.length()) : "";
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("image/")) {
                byte[] image = image(path.substring("image/".length()));
                send(ex, image == null ? 404 : 200, image == null ? "text/plain" : "image/png", image == null ? new byte[0] : image);
                return;
            }
            JSONObject out;
            synchronized (ApiServer.class) {
                try {
                    Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                    if (!path.equals("upload/image")) p.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    out = call(path, p, body);
                } catch (Refused r) {
                    out = new JSONObject().put("ret", r.ret).put("reason", r.getMessage());
                } catch (Exception e) {
                    out = new JSONObject().put("ret", -500).put("reason", e.getMessage() != null ? e.getMessage() : e.toString());
                }
            }
            if (out == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return p;
    }

    private static synchronized byte[] image(String n) {
        try {
            int i = Integer.parseInt(n);
            return i >= 1 && i <= images.size() ? images.get(i - 1) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- calls ----

    private static JSONObject call(String path, Map<String, String> p, byte[] body) throws Exception {
        switch (path) {
            case "user/sendCode": {
                String mobile = need(p, "mobile"), code = String.format("%06d", RANDOM.nextInt(1_000_000));
                codes.put(p.getOrDefault("uuid", "") + "\n" + mobile, code);
                return ok("code", code);
            }
            case "user/techLogin": {
                String key = checkCode(p);
                JSONObject tech = techByMobile(p.get("mobile"));
                if (tech == null) throw new Refused(-2, "该手机号尚未注册技师");
                codes.remove(key);
                return signIn(tech);
            }
            case "user/techLogon": {
                String key = checkCode(p), mobile = p.get("mobile");
                JSONObject tech = techByMobile(mobile);
                String action = tech == null ? "reg" : "login";
                if (tech == null) {
                    tech = new JSONObject().put("id", nextId(db.getJSONArray("technicians"))).put("mobile", mobile)
                            .put("nickName", mobile);
                    for (String field : INFO) if (!tech.has(field)) tech.put(field, "");
                    tech.put("gender", "02").put("type", "00").put("work", "0").put("brands", new JSONArray());
                    db.getJSONArray("technicians").put(tech);
                }
                codes.remove(key);
                return signIn(tech).put("action", action);
            }
            case "user/info": {
                JSONObject me = me(p), data = new JSONObject();
                for (String field : INFO) data.put(field, me.isNull(field) ? "" : me.get(field));
                return ok("data", data);
            }
            case "user/update": {
                JSONObject me = me(p);
                boolean any = false;
                for (String[] f : PROFILE) {
                    if (!p.containsKey(f[0])) continue;
                    String v = p.get(f[0]);
                    me.put(f[1], f[1].endsWith("Id") && v.matches("-?\\d{1,9}") ? (Object) Integer.parseInt(v) : v);
                    any = true;
                }
                if (!any) throw new Refused(-101, "缺少要修改的资料");
                return ok();
            }
            case "brand/list":
                me(p);
                return ok("data", db.getJSONArray("brands"));
            case "brand/mine": {
                JSONArray mine = me(p).getJSONArray("brands"), data = new JSONArray();
                for (int i = 0; i < mine.length(); i++) {
                    JSONObject c = mine.getJSONObject(i), brand = find(db.getJSONArray("brands"), c.getInt("brandId"));
                    data.put(new JSONObject().put("id", c.getInt("id")).put("brandId", c.getInt("brandId"))
                            .put("name", c.optString("name", brand == null ? "" : brand.optString("name")))
                            .put("img", c.optString("img", brand == null ? "" : brand.optString("img"))));
                }
                return ok("data", data);
            }
            case "brand/add": {
                JSONArray mine = me(p).getJSONArray("brands");
                int brandId = integer(p, "brandId", null);
                JSONObject brand = find(db.getJSONArray("brands"), brandId);
                if (brand == null) throw new Refused(-102, "品牌不存在");
                for (int i = 0; i < mine.length(); i++)
                    if (mine.getJSONObject(i).getInt("brandId") == brandId) throw new Refused(-3, "已经选择过该品牌");
                if (mine.length() >= 3) throw new Refused(-4, "最多只能选择三个擅长的品牌");
                int id = 1;
                for (JSONObject t : rows(db.getJSONArray("technicians"))) id = Math.max(id, nextId(t.getJSONArray("brands")));
                String name = p.getOrDefault("name", ""), img = p.getOrDefault("image", "");
                mine.put(new JSONObject().put("id", id).put("brandId", brandId)
                        .put("name", name.isBlank() ? brand.optString("name") : name)
                        .put("img", img.isBlank() ? brand.optString("img") : img));
                return ok("id", id);
            }
            case "brand/del": {
                JSONArray mine = me(p).getJSONArray("brands");
                int id = integer(p, "id", null);
                for (int i = 0; i < mine.length(); i++) {
                    if (mine.getJSONObject(i).getInt("id") == id) {
                        mine.remove(i);
                        return ok();
                    }
                }
                throw new Refused(-102, "未找到该品牌");
            }
            case "message/unread": {
                int me = me(p).getInt("id");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject m : newestFirst(db.getJSONArray("messages"))) {
                    if (m.getInt("techId") != me || m.optBoolean("read")) continue;
                    JSONObject row = new JSONObject();
                    for (String f : new String[]{"id", "pushType", "msgFrom", "img", "content", "count", "time", "questionId", "answerId"})
                        row.put(f, m.opt(f));
                    rows.add(row);
                }
                return page(p, rows);
            }
            case "message/setRead": {
                int me = me(p).getInt("id"), questionId = integer(p, "questionId", null), answerId = integer(p, "answerId", 0);
                for (JSONObject m : rows(db.getJSONArray("messages")))
                    if (m.getInt("techId") == me && m.getInt("questionId") == questionId && m.optInt("answerId") == answerId)
                        m.put("read", true);
                return ok();
            }
            case "question/takein":
            case "question/takeinPending":
            case "question/takeinFinished":
            case "question/takeinAdopted": {
                int me = me(p).getInt("id");
                String kind = path.substring("question/takein".length());
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject q : newestFirst(db.getJSONArray("questions"))) {
                    JSONObject mine = answerOf(q, me);
                    String accept = q.getString("accept");
                    if (mine != null && switch (kind) {
                        case "Pending" -> accept.equals("F");
                        case "Finished" -> !accept.equals("F");
                        case "Adopted" -> accept.equals(String.valueOf(mine.optInt("id")));
                        default -> true;
                    }) rows.add(listRow(q));
                }
                return page(p, rows);
            }
            case "question/detail":
                me(p);
                return ok("data", detail(question(p, "id")));
            case "answer/messages": {
                JSONObject me = me(p), q = question(p, "questionId");
                int answerId = integer(p, "answerId", 0);
                JSONObject a = answerId == 0 ? answerOf(q, me.getInt("id")) : find(q.getJSONArray("answers"), answerId);
                if (a == null && answerId != 0) throw new Refused(-102, "回答不存在");
                JSONArray data = new JSONArray();
                if (a != null) {
                    JSONObject owner = owner(q), tech = find(db.getJSONArray("technicians"), a.getInt("techId"));
                    for (JSONObject m : rows(a.getJSONArray("messages"))) {
                        boolean fromTech = m.getString("from").equals("tech");
                        data.put(new JSONObject().put("from", m.getString("from"))
                                .put("userName", fromTech ? opt(tech, "nickName") : opt(owner, "userName"))
                                .put("img", fromTech ? opt(tech, "icon") : opt(owner, "icon"))
                                .put("content", m.getString("content")).put("time", m.getLong("time")));
                    }
                }
                return ok("question", detail(q)).put("answerId", a == null ? 0 : a.getInt("id")).put("data", data);
            }
            case "answer/reply": {
                int me = me(p).getInt("id");
                String content = need(p, "content");
                JSONObject q = question(p, "questionId"), a = answerOf(q, me);
                int answerId = integer(p, "answerId", 0);
                if (answerId != 0 && (a == null || a.getInt("id") != answerId)) throw new Refused(-102, "回答不存在");
                if (a == null) {
                    int id = 1;
                    for (JSONObject other : rows(db.getJSONArray("questions"))) id = Math.max(id, nextId(other.getJSONArray("answers")));
                    a = new JSONObject().put("id", id).put("techId", me).put("messages", new JSONArray());
                    q.getJSONArray("answers").put(a);
                }
                a.getJSONArray("messages").put(new JSONObject().put("from", "tech").put("content", content)
                        .put("time", System.currentTimeMillis()));
                return ok("answerId", a.getInt("id"));
            }
            case "station/list":
                me(p);
                return ok("data", db.getJSONArray("stations"));
            case "feedback/send": {
                int me = me(p).getInt("id");
                feedback.add(new JSONObject().put("techId", me).put("content", need(p, "content"))
                        .put("time", System.currentTimeMillis()));
                return ok();
            }
            case "tech/certify": {
                JSONObject me = me(p);
                String realname = p.getOrDefault("realname", ""), pid = p.getOrDefault("pid", ""),
                        pidImage = p.getOrDefault("pidImage", ""), raw = p.getOrDefault("images", "");
                JSONArray images;
                try {
                    images = new JSONArray(raw.isBlank() ? "[]" : raw);
                } catch (Exception e) {
                    throw new Refused(-101, "参数错误：images");
                }
                boolean identity = !realname.isBlank() && !pid.isBlank() && !pidImage.isBlank();
                if (!identity && images.length() == 0) throw new Refused(-101, "请填写身份信息或上传技师证书");
                if (identity)
                    me.put("certification", new JSONObject().put("status", 0).put("realname", realname)
                            .put("pid", pid).put("pidImage", pidImage));
                if (images.length() > 0) {
                    JSONObject old = me.optJSONObject("techCertify");
                    JSONArray all = old == null ? new JSONArray() : old.getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) all.put(images.getString(i));
                    me.put("techCertify", new JSONObject().put("status", 0).put("images", all));
                }
                return ok();
            }
            case "tech/info": {
                JSONObject me = me(p), out = ok();
                for (String key : new String[]{"certification", "techCertify"})
                    out.put(key, me.optJSONObject(key) == null ? JSONObject.NULL
                            : new JSONObject().put("status", me.getJSONObject(key).getInt("status")));
                return out;
            }
            case "upload/image": {
                me(p);
                if (body.length == 0) throw new Refused(-101, "图片内容为空");
                images.add(body);
                return ok("url", base + "image/" + images.size());
            }
            default:
                return null;
        }
    }

    // ---- helpers ----

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ret", 0);
    }

    private static JSONObject ok(String key, Object value) throws Exception {
        return ok().put(key, value);
    }

    /** The signed-in technician for the call's token, else refused with -100. */
    private static JSONObject me(Map<String, String> p) {
        Integer id = tokens.get(p.getOrDefault("token", ""));
        JSONObject tech = id == null ? null : find(db.optJSONArray("technicians"), id);
        if (tech == null) throw new Refused(-100, "登录已失效，请重新登录");
        return tech;
    }

    private static JSONObject signIn(JSONObject tech) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, tech.getInt("id"));
        return ok("token", token).put("id", tech.getInt("id"));
    }

    /** Checks the code for (uuid, mobile), answering the key it is remembered under. */
    private static String checkCode(Map<String, String> p) {
        String key = p.getOrDefault("uuid", "") + "\n" + need(p, "mobile"), code = codes.get(key);
        if (code == null || !code.equals(p.getOrDefault("code", "").trim())) throw new Refused(-1, "验证码错误");
        return key;
    }

    private static String need(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.isBlank()) throw new Refused(-101, "缺少参数：" + name);
        return v;
    }

    /** An int parameter; absent or blank answers def, or is refused when def is null. */
    private static int integer(Map<String, String> p, String name, Integer def) {
        String v = p.get(name);
        if ((v == null || v.isBlank()) && def != null) return def;
        try {
            return Integer.parseInt(need(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Refused(-101, "参数错误：" + name);
        }
    }

    private static JSONObject page(Map<String, String> p, List<JSONObject> rows) throws Exception {
        int page = integer(p, "page", 1), total = rows.size();
        if (page < 1) throw new Refused(-101, "参数错误：page");
        JSONArray data = new JSONArray();
        for (long i = (page - 1L) * PAGE_SIZE; i < Math.min(total, (long) page * PAGE_SIZE); i++) data.put(rows.get((int) i));
        return ok("data", data).put("page", new JSONObject().put("page", page).put("pageSize", PAGE_SIZE)
                .put("total", total).put("maxPage", Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE)));
    }

    private static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    private static List<JSONObject> newestFirst(JSONArray array) {
        List<JSONObject> list = rows(array);
        list.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("time")).thenComparingInt(o -> o.optInt("id")).reversed());
        return list;
    }

    private static JSONObject find(JSONArray array, int id) {
        for (JSONObject o : rows(array)) if (o.optInt("id") == id) return o;
        return null;
    }

    private static int nextId(JSONArray array) {
        int max = 0;
        for (JSONObject o : rows(array)) max = Math.max(max, o.optInt("id"));
        return max + 1;
    }

    private static String opt(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "");
    }

    private static JSONObject techByMobile(String mobile) throws Exception {
        for (JSONObject t : rows(db.getJSONArray("technicians"))) if (t.optString("mobile").equals(mobile)) return t;
        return null;
    }

    private static JSONObject question(Map<String, String> p, String param) throws Exception {
        JSONObject q = find(db.getJSONArray("questions"), integer(p, param, null));
        if (q == null) throw new Refused(-102, "问题不存在");
        return q;
    }

    private static JSONObject owner(JSONObject q) throws Exception {
        return find(db.getJSONArray("owners"), q.optInt("ownerId"));
    }

    private static JSONObject answerOf(JSONObject q, int techId) throws Exception {
        for (JSONObject a : rows(q.getJSONArray("answers"))) if (a.getInt("techId") == techId) return a;
        return null;
    }

    private static JSONObject detail(JSONObject q) throws Exception {
        JSONObject owner = owner(q);
        return new JSONObject().put("id", q.getInt("id")).put("userName", opt(owner, "userName")).put("icon", opt(owner, "icon"))
                .put("carName", q.getString("carName")).put("content", q.getString("content")).put("time", q.getLong("time"))
                .put("answerCount", q.getJSONArray("answers").length()).put("accept", q.getString("accept"));
    }

    /** A question/takein* row: the detail plus acceptContent when an answer is accepted. */
    private static JSONObject listRow(JSONObject q) throws Exception {
        JSONObject row = detail(q);
        if (q.getString("accept").equals("F")) return row;
        JSONObject a = find(q.getJSONArray("answers"), Integer.parseInt(q.getString("accept")));
        JSONObject tech = a == null ? null : find(db.getJSONArray("technicians"), a.getInt("techId"));
        String text = "";
        for (JSONObject m : a == null ? List.<JSONObject>of() : rows(a.getJSONArray("messages")))
            if (m.getString("from").equals("tech")) {
                text = m.getString("content");
                break;
            }
        return row.put("acceptContent", new JSONObject().put("userName", opt(tech, "nickName")).put("img", opt(tech, "icon"))
                .put("content", text));
    }
}
