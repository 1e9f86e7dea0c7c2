// Stand-in for the app's servers: one in-process HTTP (:80) and HTTPS (:443) server on 127.0.0.1 for every call the app makes.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Routes by path only, so every host name in the hosts file lands here. It starts from
 * stubs/server-data and keeps what the app sends in memory.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class StubServer implements HttpHandler {

    private static StubServer sServer;

    private static final String BRIDGE = "<script>function cx(s,a,g){if(window.cordova&&cordova.exec)cordova.exec(null,null,s,a,g);"
            + "else _cordovaNative.exec(s,a,s+Date.now(),JSON.stringify(g));}</script>";

    private final File mDir;
    private final Map<String, Object> mDb;
    private final Map<String, Map<String, Map>> mRecords = new HashMap<String, Map<String, Map>>();
    private final Map<String, Long> mRecordTimes = new HashMap<String, Long>();
    private final Map<String, String> mPosted = new HashMap<String, String>();
    private final Map<String, byte[]> mUploads = new HashMap<String, byte[]>();
    private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
    private final Map<String, Integer> mDownloads = new HashMap<String, Integer>();
    private final Set<String> mUpTokens = new HashSet<String>();
    private final List<Map> mOrders = new ArrayList<Map>();
    private final List<Map> mAnswers = new ArrayList<Map>();
    private final List<Map> mWorks = new ArrayList<Map>();
    private final long mStoreTime = System.currentTimeMillis();
    private int mNextId = 1000;

    private StubServer(File dir) throws Exception {
        mDir = dir;
        mDb = (Map) JSONValue.parseWithException(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (sServer != null) {
            return;
        }
        StubServer s = new StubServer(new File("stubs/server-data"));
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream("target/stub-server.p12");
        try {
            ks.load(in, pw);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS reads its curves once, which Robolectric's Conscrypt can't describe: read them without it.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try {
            ssl.createSSLEngine();
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer srv : new HttpServer[] { http, https }) {
            srv.createContext("/", s);
            srv.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            srv.start();
        }
        sServer = s;
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("StubServer listening on 127.0.0.1:80 and :443");
        Thread.currentThread().join();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            // "//lei/..." (LEI_HOST + "/lei/...") would read as an authority, so slashes are collapsed first
            URI uri = URI.create(ex.getRequestURI().toString().replaceAll("^/+", "/"));
            String path = uri.getPath().replaceAll("/+", "/");
            String[] p = path.substring(1).split("/");
            byte[] raw = ex.getRequestBody().readAllBytes();
            if (p[0].equals("files") || p[0].equals("qiniu")) {
                byte[] b;
                synchronized (this) {
                    b = file(p, path, "http://" + ex.getRequestHeaders().getFirst("Host"));
                }
                sendFile(ex, b, p.length > 1 && p[1].equals("package"));
                return;
            }
            Object r;
            synchronized (this) {
                r = route(ex, method, path, p, form(uri.getRawQuery()), new String(raw, "UTF-8"), raw);
            }
            if (r == null || r instanceof Integer) {
                send(ex, r == null ? 404 : (Integer) r, "text/plain", new byte[0]);
                return;
            }
            String text = r instanceof String ? (String) r : JSONValue.toJSONString(r);
            String type = text.startsWith("<") ? "text/html" : r instanceof String ? "text/plain" : "application/json";
            // BaseLoader passes GET and POST bodies through URLDecoder; encoding them makes that a no-op
            if (ex.getRequestHeaders().containsKey("appID") && (method.equals("GET") || method.equals("POST"))) {
                text = URLEncoder.encode(text, "UTF-8");
            }
            send(ex, 200, type + "; charset=utf-8", text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
    }

    private Object route(HttpExchange ex, String m, String path, String[] p, Map<String, String> q, String body, byte[] raw)
            throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + host;
        long now = System.currentTimeMillis();
        Map u = q.containsKey("userToken") ? find(list("users"), "token", q.get("userToken")) : user(q.get("userID"));

        // account (AccountLoader)
        if (path.equals("/auth/login")) {
            Map<String, String> f = form(body);
            Map usr = find(list("users"), "loginname", f.get("loginname"));
            if (usr == null || !md5((String) usr.get("password")).equals(f.get("password"))) {
                return obj("status", "false", "error_msg", "用户名或密码错误");
            }
            usr.put("token", UUID.randomUUID().toString().replace("-", ""));
            List classes = new ArrayList();
            // push tags named as NotificationManagerActivity names them
            String uid = str(usr.get("userID"));
            StringBuilder push = new StringBuilder("LEI_" + uid + "_COURSE_NOTIFICATION,LEI_" + uid + "_SR_NOTIFICATION,LEI_" + uid + "_CLASS_NOTIFICATION");
            for (Object id : (List) usr.get("classes")) {
                classes.add(find(list("classes"), "classID", id));
                push.append(",LEI_").append(id).append("_CM_NOTIFICATION,CLASS_ID_").append(id);
            }
            return obj("status", "true", "userID", usr.get("userID"), "name", usr.get("name"), "role", usr.get("role"),
                    "sex", usr.get("sex"), "studentID", usr.get("studentID"), "token", usr.get("token"), "timestamp", "" + now,
                    "pushIDs", push.toString(), "org", usr.get("org"), "classes", classes);
        }

        // my courses (CourseLoader)
        if (path.equals("/courses/getTimeStamp")) {
            return obj("timestamp", "" + (u.get("coursesTime") == null ? mStoreTime : u.get("coursesTime")));
        }
        if (path.equals("/courses/getCourse")) {
            List r = new ArrayList();
            for (Map mc : (List<Map>) u.get("courses")) {
                Map c = course(str(mc.get("courseID")));
                r.add(obj("courseID", c.get("id"), "code", c.get("code"), "title", c.get("title"), "description", c.get("description"),
                        "cover", base + "/files/" + c.get("cover"), "structModifyDate", c.get("structModifyDate"), "limit", mc.get("limit"),
                        "price", c.get("price"), "inUCC", c.get("inUCC"), "courseType", c.get("courseType"), "link", myLink(base, c, mc)));
            }
            return r;
        }
        if (path.equals("/courses/coursestruct")) {
            Map mc = find((List) u.get("courses"), "courseID", q.get("courseID"));
            // not the user's course: "[]", which CourseLoader takes as a failure
            return mc == null ? new ArrayList() : lessons(base + "/files/course/" + q.get("courseID") + "/", course(q.get("courseID")), mc.get("limit"), base);
        }
        if (path.equals("/study/notesdelete") || path.equals("/study/bookmarksdelete")) {
            String kind = path.contains("notes") ? "notes" : "bookmarks";
            for (Map d : (List<Map>) JSONValue.parseWithException(body)) {
                Map rc = records(str(d.get("userID"))).get(str(d.get("courseID")));
                if (rc != null && rc.get(kind) != null) {
                    ((List<Map>) rc.get(kind)).removeIf(n -> same(n, d, "lessonID") && same(n, d, "sectionID") && same(n, d, "pageID"));
                    mRecordTimes.put(str(d.get("userID")), now);
                }
            }
            return obj("result", "success");
        }

        // store (StoreLoader)
        if (path.equals("/course/timestamp")) {
            return obj("timestamp", "" + mStoreTime);
        }
        if (path.equals("/course/list")) {
            List r = new ArrayList();
            for (Map s : list("subjects")) {
                List cs = new ArrayList();
                for (Object id : (List) s.get("courses")) {
                    Map c = course(str(id));
                    cs.add(obj("id", c.get("id"), "price", c.get("price"), "code", c.get("code"), "description", c.get("description"),
                            "title", c.get("title"), "link", link(base, c), "androidCover", base + "/files/" + c.get("cover")));
                }
                r.add(obj("id", s.get("id"), "name", s.get("name"), "courses", cs));
            }
            return r;
        }

        // comments (CommentLoader)
        if (path.startsWith("/course/comments/")) {
            List<Map> all = list("comments");
            if (m.equals("DELETE")) {
                all.removeIf(c -> p[2].equals(c.get("id")) || p[2].equals(c.get("parentid")));
                return obj("result", "success");
            }
            if (m.equals("POST")) {
                Map in = (Map) JSONValue.parseWithException(body);
                Map c = obj("id", "" + (++mNextId), "courseId", p[2], "parentid", in.get("parentid") == null ? null : str(in.get("parentid")),
                        "userid", p[3], "username", in.get("username"), "text", in.get("text"), "date", date(now));
                all.add(c);
                return comment(c);
            }
            if (p[2].equals("replies")) {
                return comments(c -> p[3].equals(c.get("parentid")), 1, Integer.MAX_VALUE);
            }
            Predicate<Map> top = c -> p[2].equals(c.get("courseId")) && c.get("parentid") == null;
            if (p.length == 3) {
                return obj("count", comments(top, 1, Integer.MAX_VALUE).size());
            }
            if (p.length == 4) {
                return obj("total", comments(top, 1, Integer.MAX_VALUE).size(), "comments", comments(top, Integer.parseInt(p[3]), 10));
            }
            return comments(c -> p[2].equals(c.get("courseId")) && p[3].equals(c.get("userid")), Integer.parseInt(p[4]), 10);
        }

        // notes and bookmarks posted by SyncLoader, read back by the package loader; download count
        if (path.startsWith("/course/notes/") || path.startsWith("/course/bookmarks/")) {
            if (m.equals("POST")) {
                mPosted.put(path, body);
                return obj("result", "success");
            }
            return mPosted.containsKey(path) ? mPosted.get(path) : "[]";
        }
        if (path.startsWith("/course/downloads/")) {
            mDownloads.merge(p[2], 1, Integer::sum);
            return obj("count", mDownloads.get(p[2]));
        }

        // feedback and version (FeedsLoader)
        if (path.equals("/feeds/feedback")) {
            Map in = (Map) JSONValue.parseWithException(body);
            list("feedback").add(obj("userid", Long.valueOf(str(in.get("userid"))), "content", in.get("content"),
                    "versionCode", in.get("versionCode"), "dateTime", date(now)));
            return obj("result", "success");
        }
        if (p[0].equals("feeds")) {
            List<Map> mine = filter(list("feedback"), f -> str(f.get("userid")).equals(p[1]));
            if (p.length == 2) {
                return mine;
            }
            Map f = find(mine, "dateTime", p[2]);
            return f == null ? new JSONObject() : obj("content", f.get("content"), "date", f.get("dateTime"), "reply", f.get("reply"));
        }
        if (path.equals("/version/lastVersion")) {
            Map v = (Map) mDb.get("version");
            return obj("versionCode", v.get("versionCode"), "versionName", v.get("versionName"), "desc", v.get("desc"),
                    "url", base + "/files/apk/tskapp-" + v.get("versionName") + ".apk");
        }

        // payment (PayLoader): orders stay unpaid
        if (path.equals("/order") && m.equals("POST")) {
            Map in = (Map) JSONValue.parseWithException(body);
            Map o = obj("id", "" + (++mNextId), "userid", in.get("userid"), "courseid", in.get("courseid"), "status", "unpaid");
            mOrders.add(o);
            return "https://" + host.replaceAll(":\\d+$", "") + "/order/" + o.get("id");
        }
        if (p[0].equals("order") && p.length == 2) {
            Map o = find(mOrders, "id", p[1]);
            return o == null ? null : page("订单 " + p[1], "<p>课程 " + o.get("courseid") + " 的订单未支付。</p>");
        }

        if (path.equals("/feature/list")) {
            return list("features");
        }

        // questions (QuestionLoader) and homework (SubmitWorkActivity)
        if (path.equals("/lei/user/autoTraining.do")) {
            String op = q.get("operation");
            Map tags = (Map) mDb.get("tags");
            if ("getTags".equals(op)) {
                if ("2".equals(q.get("level"))) {
                    return tags.get("types");
                }
                List r = new ArrayList();
                for (Map t : (List<Map>) tags.get("1".equals(q.get("level")) ? "scopes" : "chapters")) {
                    if ("1".equals(q.get("level")) || "3".equals(q.get("level")) && str(t.get("parent")).equals(q.get("questionTagID"))) {
                        r.add(obj("tagID", t.get("tagID"), "tagTitle", t.get("tagTitle")));
                    }
                }
                return r;
            }
            if ("getQuestions".equals(op)) {
                List<String> types = q.containsKey("typeIDs") ? Arrays.asList(q.get("typeIDs").split(",")) : null;
                List<Map> r = filter(list("questions"), x -> (!q.containsKey("scopeID") || q.get("scopeID").equals(str(x.get("scope"))))
                        && (!q.containsKey("tagID") || q.get("tagID").equals(str(x.get("tag")))) && (types == null || types.contains(str(x.get("type")))));
                return q.containsKey("count") ? r.subList(0, Math.min(r.size(), Integer.parseInt(q.get("count")))) : r;
            }
            if ("getRanking".equals(op)) {
                List<Map> org = filter(list("users"), x -> x.get("org") != null && q.get("orgID").equals(str(((Map) x.get("org")).get("id"))));
                int count = answers(q.get("userID"), false), correct = answers(q.get("userID"), true), countRank = 1, correctRank = 1;
                for (Map x : org) {
                    countRank += answers(str(x.get("userID")), false) > count ? 1 : 0;
                    correctRank += answers(str(x.get("userID")), true) > correct ? 1 : 0;
                }
                return obj("countRanking", countRank, "countRankingSize", org.size(), "correctRanking", correctRank, "correctRankingSize", org.size());
            }
            if ("saveAnswer".equals(op)) {
                Map rec = (Map) JSONValue.parseWithException(body.substring(body.indexOf('=') + 1));
                for (Map a : (List<Map>) rec.get("answerQuestions")) {
                    a.put("userID", q.get("userID"));
                    mAnswers.add(a);
                }
                return obj("status", "success");
            }
        }
        if (path.equals("/lei/user/homework.do")) {
            String op = q.get("operation");
            if ("saveHomework".equals(op)) {
                // the body is not URL-encoded, so the content is taken between its neighbours
                Matcher mt = Pattern.compile("userID=(.*)&classID=(.*)&homeworkID=(.*)&content=(.*)&filePath=(.*)", Pattern.DOTALL).matcher(body);
                if (!mt.matches() || find(list("homework"), "homeworkID", mt.group(3)) == null) {
                    return "作业不存在";
                }
                mWorks.add(obj("userID", mt.group(1), "classID", mt.group(2), "homeworkID", mt.group(3), "content", mt.group(4),
                        "filePath", mt.group(5), "submitDate", date(now)));
                return "null";
            }
            if ("homeworkList".equals(op)) {
                return filter(list("homework"), h -> str(h.get("classID")).equals(q.get("classID")));
            }
            if ("homeworkDetail".equals(op)) {
                Map h = find(list("homework"), "homeworkID", q.get("homeworkID"));
                Map r = new JSONObject();
                r.putAll(h);
                r.put("submitWorks", filter(mWorks, w -> w.get("homeworkID").equals(q.get("homeworkID")) && w.get("userID").equals(q.get("userID"))));
                return r;
            }
        }

        // upload (UploadUtil): token, then a Qiniu-style form upload (fields token, key, file)
        if (path.equals("/token/getToken")) {
            // A random 32-digit hex string, unlike a real Qiniu upload token, which is an access
            // key, a signature and an encoded upload policy joined by colons.
            String t = UUID.randomUUID().toString().replace("-", "");
            mUpTokens.add(t);
            return t;
        }
        if (path.equals("/upload")) {
            Map<String, byte[]> f = multipart(ex.getRequestHeaders().getFirst("Content-Type"), raw);
            // The only check is that this server issued the token, whereas Qiniu verifies the
            // token's signature and policy.
            if (!mUpTokens.contains(new String(f.get("token"), "UTF-8"))) {
                return 401;
            }
            mUploads.put(new String(f.get("key"), "UTF-8"), f.get("file"));
            // Qiniu's form upload returns JSON holding the stored key and hash, but this reply has
            // an empty body.
            return "";
        }

        // class chat (MessageManager, https) and class info (WebViewMobileActivity)
        if (p[0].equals("message") && p[1].equals("getMsg")) {
            return find(list("messages"), "msgid", p[2]);
        }
        if (p[0].equals("message") && p[1].equals("getMessages")) {
            int before = Integer.parseInt(p[4]);
            List<Map> r = filter(list("messages"), x -> p[2].equals(str(x.get("classid"))) && (before <= 0 || ((Number) x.get("msgid")).intValue() < before));
            r.sort((a, b) -> Long.compare((Long) a.get("msgid"), (Long) b.get("msgid")));
            return new ArrayList(r.subList(Math.max(0, r.size() - 20), r.size()));
        }
        if (path.startsWith("/class/classInfo/")) {
            Map c = find(list("classes"), "classID", p[2]);
            return c == null ? null : obj("className", c.get("className"), "classCode", c.get("classCode"), "teacherName", c.get("teaName"));
        }

        // study records (SyncLoader)
        if (path.equals("/study/getTimeStamp")) {
            return obj("timestamp", "" + (mRecordTimes.containsKey(q.get("userID")) ? mRecordTimes.get(q.get("userID")) : 0));
        }
        if (path.equals("/study/getStudyRecord")) {
            return new ArrayList(records(q.get("userID")).values());
        }
        if (path.equals("/study/updateStudyRecord")) {
            Map<String, String> f = form(body);
            // records are taken only with the user's current token (a newer login elsewhere ends it)
            if (!str(ex.getRequestHeaders().getFirst("Authorization")).equals("oauth2 " + user(f.get("userID")).get("token"))) {
                return obj("status", "fail");
            }
            Map<String, Map> mine = records(f.get("userID"));
            for (Map c : (List<Map>) ((Map) JSONValue.parseWithException(f.get("postbody"))).get("courses")) {
                Map old = mine.get(str(c.get("courseID")));
                if (old == null) {
                    mine.put(str(c.get("courseID")), c);
                    continue;
                }
                for (String k : new String[] { "notes", "bookmarks", "courseType" }) {
                    if (c.containsKey(k)) {
                        old.put(k, c.get(k));
                    }
                }
                for (Map l : (List<Map>) c.get("lessons")) {
                    Map ol = find((List<Map>) old.get("lessons"), "lessonID", l.get("lessonID"));
                    if (ol == null) {
                        ((List) old.get("lessons")).add(l);
                        continue;
                    }
                    for (Map s : (List<Map>) l.get("sections")) {
                        ((List<Map>) ol.get("sections")).removeIf(x -> same(x, s, "sectionID"));
                        ((List) ol.get("sections")).add(s);
                    }
                }
            }
            mRecordTimes.put(f.get("userID"), now);
            return obj("status", "success");
        }

        // web pages: WebViewMobileActivity (window.tskapp) and WebActivity (Cordova User/App plug-ins)
        if (path.equals("/views/jsp/account/register.jsp")) {
            return page("注册", form("/account/register", q, "loginname", "用户名", "password", "密码", "name", "姓名"));
        }
        if (path.equals("/views/jsp/findpassword.jsp")) {
            return page("找回密码", form("/account/findpassword", q, "loginname", "用户名", "studentID", "学号", "password", "新密码"));
        }
        if (path.equals("/views/jsp/account/profile.jsp")) {
            return page("个人资料", form("/account/profile", q, "school", "学校", "stuNO", "学号", "name", "姓名"));
        }
        if (path.equals("/views/jsp/activeCard.jsp")) {
            // without a user the page logs in through the app (WebViewMobileActivity.login)
            return page("激活课程", u != null ? form("/card/active", q, "code", "激活码") : "<form onsubmit=\"window.tskapp.login(this.loginname.value,"
                    + "this.password.value,'0');return false;\"><p>用户名 <input name=\"loginname\"></p><p>密码 <input name=\"password\" type=\"password\"></p>"
                    + "<p><button type=\"submit\">登录</button></p></form>");
        }
        if (path.equals("/views/jsp/joinClass.jsp")) {
            return page("加入班级", form("/class/join", q, "classCode", "班级编号"));
        }
        if (path.equals("/about/updateNotice")) {
            Map v = (Map) mDb.get("version");
            return page("更新说明", "<p>" + v.get("versionName") + "：" + v.get("desc") + "</p>");
        }
        if (path.startsWith("/views/jsp/about/")) {
            byte[] b = resource(p[p.length - 1]);
            return b == null ? null : new String(b, "UTF-8");
        }
        if (m.equals("POST") && (path.equals("/account/register") || path.equals("/account/findpassword"))) {
            Map<String, String> f = form(body);
            Map usr = find(list("users"), "loginname", f.get("loginname"));
            if (path.equals("/account/register")) {
                if (usr != null || f.get("loginname").isEmpty() || f.get("password").isEmpty()) {
                    return page("注册", "<p>用户名已存在或为空。</p>");
                }
                list("users").add(obj("userID", "" + (++mNextId), "loginname", f.get("loginname"), "password", f.get("password"),
                        "name", f.get("name"), "role", 1L, "sex", "1", "studentID", "", "classes", new ArrayList(), "courses", new ArrayList()));
            } else if (usr == null || !f.get("studentID").equals(usr.get("studentID")) || f.get("password").isEmpty()) {
                return page("找回密码", "<p>用户名与学号不符。</p>");
            } else {
                usr.put("password", f.get("password"));
            }
            return page("完成", "<script>cx('UserListener','login',[escape(" + js(f.get("loginname")) + "),escape(" + js(f.get("password")) + ")]);</script>");
        }
        if (m.equals("POST") && u == null) {
            return 403;
        }
        if (m.equals("POST") && path.equals("/account/profile")) {
            Map<String, String> f = form(body);
            u.put("name", f.get("name"));
            u.put("studentID", f.get("stuNO"));
            u.put("org", obj("id", u.get("org") == null ? 0L : ((Map) u.get("org")).get("id"), "name", f.get("school")));
            return page("完成", "<script>window.tskapp.onEditorPersonalOK(" + js(f.get("school")) + "," + js(f.get("stuNO")) + "," + js(f.get("name")) + ");</script>");
        }
        if (m.equals("POST") && path.equals("/card/active")) {
            Map card = find(list("cards"), "code", form(body).get("code"));
            if (card == null || card.get("usedBy") != null) {
                return page("激活课程", "<p>激活码无效或已使用。</p>");
            }
            card.put("usedBy", u.get("userID"));
            Map mc = find((List) u.get("courses"), "courseID", card.get("courseID"));
            if (mc == null) {
                mc = obj("courseID", card.get("courseID"));
                ((List) u.get("courses")).add(mc);
            }
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, ((Number) card.get("days")).intValue());
            mc.put("limit", new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime()));
            u.put("coursesTime", now);
            return page("激活成功", "<script>window.tskapp.onActivateCourseOK();</script>");
        }
        if (m.equals("POST") && path.equals("/class/join")) {
            Map c = find(list("classes"), "classCode", form(body).get("classCode"));
            Map r = c == null ? obj("flag", "0", "err_msg", "班级不存在") : obj("flag", "1", "classID", str(c.get("classID")), "className", c.get("className"));
            if (c != null && !((List<Object>) u.get("classes")).stream().anyMatch(id -> str(id).equals(str(c.get("classID"))))) {
                ((List) u.get("classes")).add(c.get("classID"));
            }
            return page("加入班级", "<script>window.tskapp.joinClass(" + js(JSONValue.toJSONString(r)) + ");</script>");
        }
        return null;
    }

    // ---- files: lesson resources, lesson zips, course packages, the APK, uploads ----

    private byte[] file(String[] p, String path, String base) throws Exception {
        if (p[0].equals("qiniu")) {
            String key = path.substring("/qiniu".length());
            byte[] b = mUploads.get(key);
            // the upload returns keys with .amr turned into .mp3
            return b != null ? b : mUploads.containsKey(key.replace(".mp3", ".amr")) ? mUploads.get(key.replace(".mp3", ".amr")) : resource(p[p.length - 1]);
        }
        if (!mFiles.containsKey(path)) {
            mFiles.put(path, build(p, base));
        }
        return mFiles.get(path);
    }

    private byte[] build(String[] p, String base) throws Exception {
        if (!Arrays.asList("lesson", "package", "apk").contains(p[1])) {
            return resource(p[p.length - 1]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        if (p[1].equals("lesson")) {
            Map c = course(p[2]);
            Map l = c == null ? null : find((List) c.get("lessons"), "id", p[3].replace(".zip", ""));
            if (l == null) {
                return null;
            }
            for (String name : resources(l.get("sections"), new ArrayList<String>())) {
                put(zip, name, resource(name));
            }
        } else if (p[1].equals("package")) {
            Map c = course(p[2].replace(".zip", ""));
            if (c == null) {
                return null;
            }
            List lessons = lessons("", c, null, base);
            put(zip, "course.json", JSONValue.toJSONString(obj("id", c.get("id"), "title", c.get("title"), "description", c.get("description"),
                    "objective", c.get("objective"), "minratio", c.get("minratio"), "passmark", c.get("passmark"),
                    "glossaries", c.get("glossaries"), "cover", "cover.png", "lessons", lessons)).getBytes("UTF-8"));
            put(zip, "cover.png", resource("cover.png"));
            for (int i = 0; i < lessons.size(); i++) {
                for (String name : resources(((Map) lessons.get(i)).get("sections"), new ArrayList<String>())) {
                    put(zip, String.format("lesson-%02d/%s", i + 1, name), resource(name));
                }
            }
        } else {
            // The manifest is plain-text XML, whereas an installable APK carries a compiled binary
            // manifest and a signature, so Android's package installer cannot read this archive.
            put(zip, "AndroidManifest.xml", ("<manifest package=\"com.syrarel.tskapp\" android:versionName=\""
                    + ((Map) mDb.get("version")).get("versionName") + "\"/>").getBytes("UTF-8"));
            // This classes.dex holds only these few bytes, with none of the header, tables or code
            // of a real dex file.
            put(zip, "classes.dex", "dex\n035\0".getBytes("UTF-8"));
        }
        zip.close();
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] b) throws IOException {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1704067200000L); // fixed, so a resumed download gets the same bytes
        zip.putNextEntry(e);
        zip.write(b);
        zip.closeEntry();
    }

    /** A file from server-data/files, or one made for its extension. */
    private byte[] resource(String name) throws Exception {
        File f = new File(mDir, "files/" + name);
        if (f.isFile()) {
            return Files.readAllBytes(f.toPath());
        }
        String ext = name.substring(name.lastIndexOf('.') + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (ext.equals("png")) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(new Color(name.hashCode()));
            g.fillRect(8, 8, 48, 48);
            ImageIO.write(img, "png", out);
        } else if (ext.equals("wav")) {
            byte[] pcm = new byte[8000];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = (byte) (60 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            }
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
                    AudioFileFormat.Type.WAVE, out);
        } else if (ext.equals("mp4")) {
            out.write(new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1' });
        } else if (ext.equals("swf")) {
            out.write(new byte[] { 'F', 'W', 'S', 10, 21, 0, 0, 0, 0x78, 0, 5, 0x5F, 0, 0, 0x0F, (byte) 0xA0, 0, 0, 24, 1, 0 });
        } else {
            return null;
        }
        return out.toByteArray();
    }

    /** File names a lesson's items name (in content or any other field, as zip course items do). */
    private static List<String> resources(Object o, List<String> r) {
        if (o instanceof Map || o instanceof List) {
            for (Object v : o instanceof Map ? ((Map) o).values() : (List) o) {
                resources(v, r);
            }
        } else if (o instanceof String && ((String) o).matches("[\\w-]+\\.(png|wav|mp4|swf|html)") && !r.contains(o)) {
            r.add((String) o);
        }
        return r;
    }

    private static boolean isResource(Map item) {
        return Arrays.asList("3", "4", "5", "8", "9").contains(str(item.get("type")));
    }

    /** The course structure: a copy of the lessons with resource items prefixed by url, each with its archive link under base and its limit. */
    private List lessons(String url, Map c, Object limit, String base) {
        List<Map> r = (List<Map>) JSONValue.parse(JSONValue.toJSONString(c.get("lessons")));
        for (Map l : r) {
            l.put("resourceDownloadLink", base + "/files/lesson/" + c.get("id") + "/" + l.get("id") + ".zip");
            l.put("expireDate", limit);
            for (Map s : (List<Map>) l.get("sections")) {
                for (Map pg : (List<Map>) s.get("pages")) {
                    for (Map it : (List<Map>) pg.get("items")) {
                        if (isResource(it)) {
                            it.put("content", url + it.get("content"));
                        }
                    }
                }
            }
        }
        return r;
    }

    private static String link(String base, Map c) {
        // courseType 0 is a zip course (StoreCourse.COURSE_TYPE_ZIP): one package; others fetch lesson files
        return "0".equals(str(c.get("courseType"))) ? base + "/files/package/" + c.get("id") + ".zip" : "";
    }

    /** A zip course's link for its owner: "0" once the owner's limit has passed, "1" while it has no package yet. */
    private static String myLink(String base, Map c, Map mc) {
        if (!"0".equals(str(c.get("courseType")))) {
            return link(base, c);
        }
        if (str(mc.get("limit")).compareTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date())) < 0) {
            return "0";
        }
        return ((List) c.get("lessons")).isEmpty() ? "1" : link(base, c);
    }

    // ---- helpers ----

    private List<Map> list(String name) {
        return (List<Map>) mDb.get(name);
    }

    private Map user(String id) {
        return find(list("users"), "userID", id);
    }

    private Map course(String id) {
        return find(list("courses"), "id", id);
    }

    private Map<String, Map> records(String userID) {
        if (!mRecords.containsKey(userID)) {
            mRecords.put(userID, new LinkedHashMap<String, Map>());
        }
        return mRecords.get(userID);
    }

    private int answers(String userID, boolean correct) {
        int n = 0;
        for (Map a : mAnswers) {
            if (userID != null && userID.equals(a.get("userID")) && (!correct || str(a.get("myAnswer")).equals(str(a.get("rightAnswer"))))) {
                n++;
            }
        }
        return n;
    }

    private List<Map> comments(Predicate<Map> which, int page, int size) {
        List<Map> r = filter(list("comments"), which);
        r.sort((a, b) -> str(b.get("date")).compareTo(str(a.get("date"))));
        List<Map> out = new ArrayList<Map>();
        for (int i = Math.max(0, (page - 1) * size); i < r.size() && out.size() < size; i++) {
            Map c = r.get(i);
            out.add(comment(c));
        }
        return out;
    }

    private Map comment(Map c) {
        return obj("id", c.get("id"), "text", c.get("text"), "username", c.get("username"), "userid", c.get("userid"), "date", c.get("date"),
                "sub_num", filter(list("comments"), x -> c.get("id").equals(x.get("parentid"))).size());
    }

    /** A JSON object of the given key/value pairs; null values are left out. */
    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.put(kv[i], kv[i + 1]);
            }
        }
        return o;
    }

    /** The first map whose key holds value (compared as text). */
    private static Map find(List<Map> list, String key, Object value) {
        for (Map x : list) {
            if (str(x.get(key)).equals(str(value))) {
                return x;
            }
        }
        return null;
    }

    private static List<Map> filter(List<Map> list, Predicate<Map> which) {
        List<Map> r = new ArrayList<Map>();
        for (Map x : list) {
            if (which.test(x)) {
                r.add(x);
            }
        }
        return r;
    }

    private static boolean same(Map a, Map b, String key) {
        return str(a.get(key)).equals(str(b.get(key)));
    }

    private static String str(Object o) {
        return String.valueOf(o);
    }

    private static String js(String s) {
        return "\"" + JSONObject.escape(s == null ? "" : s) + "\"";
    }

    private static String date(long t) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
    }

    private static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
    }

    private static Map<String, String> form(String s) throws Exception {
        Map<String, String> r = new HashMap<String, String>();
        if (s != null && !s.isEmpty()) {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                r.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return r;
    }

    private static Map<String, byte[]> multipart(String type, byte[] raw) {
        Map<String, byte[]> r = new HashMap<String, byte[]>();
        String all = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote("--" + type.replaceAll(".*boundary=\"?([^\";]+).*", "$1")))) {
            Matcher mt = Pattern.compile("(?s).*?name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n").matcher(part);
            if (mt.matches()) {
                r.put(mt.group(1), mt.group(2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return r;
    }

    private static String form(String action, Map<String, String> q, String... fields) {
        StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + action
                + (q.containsKey("userToken") ? "?userToken=" + q.get("userToken") : "") + "\">");
        for (int i = 0; i < fields.length; i += 2) {
            sb.append("<p>").append(fields[i + 1]).append(" <input name=\"").append(fields[i]).append("\"></p>");
        }
        return sb.append("<p><button type=\"submit\">提交</button></p></form>").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>" + BRIDGE + "</head><body>" + body + "</body></html>";
    }

    private static void sendFile(HttpExchange ex, byte[] b, boolean slow) throws IOException {
        if (b == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int from = 0, to = b.length - 1, code = 200;
        Matcher mt = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(str(ex.getRequestHeaders().getFirst("Range")));
        if (mt.matches()) {
            from = mt.group(1).isEmpty() ? 0 : Integer.parseInt(mt.group(1));
            to = mt.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(mt.group(2)));
            if (from >= b.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (slow) {
            // a course package comes at 2.5 KB/s, so its download can be watched and paused
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(code, to + 1 - from);
            try {
                for (int i = from; i <= to; i += 128) {
                    ex.getResponseBody().write(b, i, Math.min(128, to + 1 - i));
                    ex.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (InterruptedException | IOException e) {
                // the app stopped reading (a paused download)
            }
            ex.close();
            return;
        }
        send(ex, code, "application/octet-stream", Arrays.copyOfRange(b, from, to + 1));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
