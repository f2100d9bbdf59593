package com.dalnoza.bhinstitute.stubs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The stub server: a replacement for the app's servers, for Robolectric runs. It serves
 * prod.coursehost.example on port 80 (pages, the helix session login, the live-chat upload, course
 * zips and kept chat files) and port 82 (/PlayerService.svc/...), and dev.uploads.example on port
 * 443 (https, /upload.aspx), each at the address that the host name resolves to (the JVM's hosts
 * file, -Djdk.net.hosts.file). Answers follow from the request, the data in stubs/server/data
 * (-Dstub.data) and what was uploaded, kept in target/stub-store (-Dstub.store).
 */
public final class StubServer {

    static final String HOST = "prod.coursehost.example";
    static final String UPLOAD_HOST = "dev.uploads.example";
    static final String BASE = "http://" + HOST;
    private static final String LOGIN_ERROR = BASE + "/mobile/login.html?login_error=true";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d/M/uuuu")
            .withResolverStyle(ResolverStyle.STRICT);

    private static boolean started;

    private final StubData data;
    /** Helix sessions: session id to the user logged in with it (null before login). */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    private StubServer(StubData data) {
        this.data = data;
    }

    /** Starts the server once per JVM (a port already taken here means it already serves). */
    public static synchronized void start() {
        if (started) {
            return;
        }
        List<HttpServer> servers = new ArrayList<>();
        try {
            StubServer stub = new StubServer(new StubData(
                    new File(System.getProperty("stub.data", "stubs/server/data")),
                    new File(System.getProperty("stub.store", "target/stub-store"))));
            InetAddress prod = InetAddress.getByName(HOST);
            HttpServer pages = HttpServer.create(new InetSocketAddress(prod, 80), 0);
            servers.add(pages);
            HttpServer services = HttpServer.create(new InetSocketAddress(prod, 82), 0);
            servers.add(services);
            HttpsServer uploads = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName(UPLOAD_HOST), 443), 0);
            servers.add(uploads);
            uploads.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            pages.createContext("/", x -> stub.answer(x, stub::page));
            services.createContext("/", x -> stub.answer(x, stub::service));
            uploads.createContext("/", x -> stub.answer(x, stub::upload));
            ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            for (HttpServer server : servers) {
                server.setExecutor(pool);
                server.start();
            }
        } catch (BindException e) {
            // Another classloader (a second Robolectric sandbox) of this JVM already serves.
            for (HttpServer server : servers) {
                server.stop(0);
            }
        } catch (Exception e) {
            throw new IllegalStateException("stub server could not start", e);
        }
        started = true;
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("stub.keystore", "stubs/server/uploads-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ------------------------------------------------------------------ requests and answers

    private interface Handler {
        void handle(Request r) throws Exception;
    }

    /** One request: its method, path, query, body, and the answer. */
    private static final class Request {
        final HttpExchange x;
        final String method, path, query;
        final byte[] body;

        Request(HttpExchange x) throws IOException {
            this.x = x;
            method = x.getRequestMethod();
            path = x.getRequestURI().getRawPath();
            query = x.getRequestURI().getRawQuery();
            body = x.getRequestBody().readAllBytes();
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** A query parameter (decoded), or null. */
        String param(String name) {
            return form(query).get(name);
        }

        void send(int code, String type, byte[] content) throws IOException {
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(code, content.length == 0 ? -1 : content.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(content);
            }
        }

        void send(int code, String type, String content) throws IOException {
            send(code, type, content.getBytes(StandardCharsets.UTF_8));
        }

        void xml(String content) throws IOException {
            send(200, "application/xml; charset=utf-8", content);
        }

        void html(String title, String bodyHtml) throws IOException {
            send(200, "text/html; charset=utf-8", "<html><head><title>" + esc(title) + "</title></head><body>"
                    + bodyHtml + "</body></html>");
        }

        void notFound(String what) throws IOException {
            send(404, "text/plain; charset=utf-8", "Not found: " + what);
        }

        void redirect(String location) throws IOException {
            x.getResponseHeaders().set("Location", location);
            x.sendResponseHeaders(302, -1);
        }
    }

    private void answer(HttpExchange x, Handler handler) {
        try {
            handler.handle(new Request(x));
        } catch (Exception e) {
            try {
                byte[] text = ("Stub server error: " + e).getBytes(StandardCharsets.UTF_8);
                x.sendResponseHeaders(500, text.length);
                x.getResponseBody().write(text);
            } catch (IOException ignored) {
                // the answer was already under way
            }
        } finally {
            x.close();
        }
    }

    // ------------------------------------------------------------------ port 82: PlayerService.svc

    private void service(Request r) throws Exception {
        String prefix = "/PlayerService.svc/";
        if (!r.path.startsWith(prefix)) {
            r.notFound(r.path);
            return;
        }
        String[] parts = r.path.substring(prefix.length()).split("/", -1);
        String op = parts[0];
        String[] args = new String[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            args[i - 1] = URLDecoder.decode(parts[i], "UTF-8");
        }
        boolean post = "POST".equals(r.method);
        String[] key = post ? element(r.text(), "key", "").split("\\|", -1) : args;
        if (post && "mobileloginv2".equals(op)) {
            login(r, key);
        } else if (post && "getallcourse".equals(op)) {
            allCourses(r, key);
        } else if (post && "syncofflinequiz".equals(op)) {
            syncQuiz(r);
        } else if (post && "uploadusercomment".equals(op)) {
            uploadComment(r);
        } else if (post && "subscriptioninfo".equals(op)) {
            subscriptions(r, key);
        } else if (post && "getcourselayout".equals(op)) {
            StubData.Course course = data.courses.get(element(r.text(), "key", ""));
            r.xml(course == null ? "<retdata><ErrorCode>UnknownCourse</ErrorCode></retdata>"
                    : "<retdata><ErrorCode>Success</ErrorCode><res>" + course.layout + "</res></retdata>");
        } else if (post && "CalculateEddByLMP_v2".equals(op)) {
            calculate(r, key, true);
        } else if (post && "CalculateGestationByEDD_v2".equals(op)) {
            calculate(r, key, false);
        } else if (!post && "getlocationinfo_get".equals(op) && args.length == 3) {
            hotspots(r, data.user(args));
        } else if (!post && "GetAllCourseIds".equals(op) && args.length == 3) {
            StubData.User user = data.user(args);
            r.xml("<GetAllCourseIdsResponse><GetAllCourseIdsResult>" + (user == null ? "" : esc(user.keep))
                    + "</GetAllCourseIdsResult></GetAllCourseIdsResponse>");
        } else if (!post && "downloadcourse".equals(op) && args.length == 5
                && ("false".equals(args[4]) || "true".equals(args[4]))) {
            StubData.Course course = data.courses.get(args[3]);
            String url = data.user(args) == null || course == null ? "" : BASE + "/courses/" + course.id + ".zip";
            r.xml("<DownloadCourseResponse><DownloadCourseResult>" + esc(url)
                    + "</DownloadCourseResult></DownloadCourseResponse>");
        } else if (!post && "geturl".equals(op) && args.length == 1) {
            if (data.products.containsKey(args[0])) {
                r.xml("<GetCourseContentURLResponse><GetCourseContentURLResult>"
                        + esc(BASE + "/mobile/product.aspx?code=" + URLEncoder.encode(args[0], "UTF-8"))
                        + "</GetCourseContentURLResult></GetCourseContentURLResponse>");
            } else {
                r.notFound("product " + args[0]);
            }
        } else {
            r.notFound(r.method + " " + r.path);
        }
    }

    private void login(Request r, String[] key) throws IOException {
        String code = key.length == 3 ? data.check(key[0], key[1], key[2]) : "InvalidRequest";
        if (!"Success".equals(code)) {
            r.xml("<retdata><ErrorCode>" + code + "</ErrorCode></retdata>");
            return;
        }
        StringBuilder settings = new StringBuilder("<mobilesetting>");
        for (Map.Entry<String, String> s : data.users.get(key[0]).settings.entrySet()) {
            settings.append('<').append(s.getKey()).append('>').append(s.getValue())
                    .append("</").append(s.getKey()).append('>');
        }
        settings.append("</mobilesetting>");
        r.xml("<retdata><ErrorCode>Success</ErrorCode><res>" + esc(settings.toString()) + "</res></retdata>");
    }

    private void hotspots(Request r, StubData.User user) throws IOException {
        List<Element> hotspots = user == null ? new ArrayList<>() : user.hotspots;
        StringBuilder xml = new StringBuilder("<courses><noofhotspot>" + hotspots.size() + "</noofhotspot>");
        for (Element h : hotspots) {
            String radius = h.getAttribute("radius");
            xml.append("<course><id>").append(esc(h.getAttribute("id"))).append("</id><Name>")
                    .append(esc(h.getAttribute("name"))).append("</Name><type>").append(esc(h.getAttribute("type")))
                    .append("</type><radius>").append(radius.isEmpty() ? "0" : esc(radius))
                    .append("</radius><urltotrigger>")
                    .append(esc(BASE + "/mobile/course.aspx?CourseID=" + h.getAttribute("course")))
                    .append("</urltotrigger><points>");
            for (Element p : StubData.children(h, "point")) {
                xml.append("<point><lat>").append(esc(p.getAttribute("lat"))).append("</lat><lon>")
                        .append(esc(p.getAttribute("lon"))).append("</lon></point>");
            }
            xml.append("</points></course>");
        }
        xml.append("</courses>");
        r.xml("<GetLocationInfo_getResponse><GetLocationInfo_getResult>"
                + Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8))
                + "</GetLocationInfo_getResult></GetLocationInfo_getResponse>");
    }

    private void allCourses(Request r, String[] key) throws IOException {
        StringBuilder xml = new StringBuilder("<ArrayOfcn>");
        if (data.user(key) != null) {
            for (StubData.Course c : data.courses.values()) {
                xml.append("<cn><I>").append(c.id).append("</I><N>").append(esc(c.name)).append("</N></cn>");
            }
        }
        r.xml(xml.append("</ArrayOfcn>").toString());
    }

    private void syncQuiz(Request r) throws IOException {
        String body = r.text();
        StubData.User user = data.user(element(body, "userId", "").split("\\|", -1));
        String courseId = element(body, "courseId", "");
        boolean kept = false;
        if (user != null) {
            try {
                byte[] plist = Base64.getMimeDecoder().decode(element(body, "ansXML", ""));
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(plist))
                        .getDocumentElement();
                if ("plist".equals(root.getTagName())) {
                    data.keep("quiz/" + user.name, "course" + courseId + ".plist", plist, null);
                    kept = true;
                }
            } catch (Exception e) {
                // not base64 or not a plist: not kept
            }
        }
        r.xml("<retdata><ErrorCode>" + (user == null ? "InvalidUser" : kept ? "Success" : "InvalidPlist")
                + "</ErrorCode><res>" + kept + "</res></retdata>");
    }

    private void uploadComment(Request r) throws IOException {
        String body = r.text();
        String[] userData = element(body, "userdata", "").split("\\|", -1);
        StubData.User user = userData.length == 5 ? data.user(userData) : null;
        String code = "InvalidUser";
        if (user != null) {
            try {
                byte[] file = Base64.getMimeDecoder().decode(element(body, "audiovidioimagedata", ""));
                data.keep("comments/" + user.name, userData[3] + "-" + userData[4], file,
                        element(body, "commenttext", ""));
                code = "SUCCESSFUL";
            } catch (IllegalArgumentException e) {
                code = "InvalidData";
            }
        }
        r.xml("<retdata><ErrorCode>" + code + "</ErrorCode></retdata>");
    }

    private void subscriptions(Request r, String[] key) throws IOException {
        StubData.User user = data.user(key);
        if (user == null) {
            r.xml("<retdata><ErrorCode>" + (key.length == 3 ? data.check(key[0], key[1], key[2]) : "InvalidRequest")
                    + "</ErrorCode></retdata>");
            return;
        }
        StringBuilder list = new StringBuilder("<subscriptions>");
        for (Element s : user.subscriptions) {
            list.append("<i><n>").append(esc(s.getAttribute("name"))).append("</n><tl>")
                    .append(esc(s.getAttribute("title"))).append("</tl><s>").append(esc(s.getAttribute("status")))
                    .append("</s><u>").append(esc(user.name)).append("</u><p>").append(esc(user.password))
                    .append("</p><url>").append(esc(s.getAttribute("url"))).append("</url></i>");
        }
        list.append("</subscriptions>");
        r.xml("<retdata><ErrorCode>Success</ErrorCode><res>" + esc(list.toString()) + "</res></retdata>");
    }

    /** The pregnancy calculator: the due date from the last period, or the weeks on a date. */
    private void calculate(Request r, String[] key, boolean dueDate) throws IOException {
        String code = key.length == 5 ? data.check(key[0], key[1], key[2]) : "InvalidRequest";
        String res;
        if (!"Success".equals(code)) {
            res = "Invalid user name or password";
        } else if (dueDate) {
            LocalDate period = date(key[3]);
            Integer cycle = number(key[4].trim().isEmpty() ? "28" : key[4].trim());
            if (period == null) {
                code = "InvalidDate";
                res = "Invalid date: " + key[3];
            } else if (cycle == null || cycle < 20 || cycle > 45) {
                code = "InvalidCycle";
                res = "Invalid cycle length: " + key[4];
            } else {
                res = period.plusDays(280 + cycle - 28).format(DATE);
            }
        } else {
            LocalDate due = date(key[3]);
            LocalDate on = date(key[4]);
            if (due == null || on == null) {
                code = "InvalidDate";
                res = "Invalid date: " + (due == null ? key[3] : key[4]);
            } else {
                long days = 280 - ChronoUnit.DAYS.between(on, due);
                if (days < 0) {
                    code = "InvalidDate";
                    res = "The date is before the pregnancy began";
                } else {
                    res = days / 7 + " weeks " + days % 7 + " days";
                }
            }
        }
        r.xml("<retdata><ErrorCode>" + code + "</ErrorCode><res>" + esc(res) + "</res></retdata>");
    }

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text.trim(), DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static Integer number(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ------------------------------------------------------------------ port 80: pages

    private void page(Request r) throws Exception {
        String path = r.path;
        String session = null;
        int semicolon = path.indexOf(";jsessionid=");
        if (semicolon >= 0) {
            session = path.substring(semicolon + ";jsessionid=".length());
            path = path.substring(0, semicolon);
        }
        if (session == null) {
            session = cookie(r, "JSESSIONID");
        }
        if ("/mobile/login.html".equals(path)) {
            String id = UUID.randomUUID().toString().replace("-", "");
            sessions.put(id, "");
            r.x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/mobile");
            r.html("Login", ("true".equals(r.param("login_error")) ? "<p>Bad username or password</p>" : "")
                    + "<form method=\"post\" action=\"s.html\"><input name=\"u\"/><input name=\"p\" type=\"password\"/>"
                    + "<input type=\"submit\" name=\"login\" value=\"Login\"/></form>");
        } else if ("/mobile/s.html".equals(path) && "POST".equals(r.method)) {
            Map<String, String> form = form(r.text());
            StubData.User user = data.users.get(form.get("u"));
            if (user != null && user.password.equals(form.get("p"))) {
                String id = session != null && sessions.containsKey(session) ? session
                        : UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, user.name);
                r.redirect(BASE + "/mobile/home.html;jsessionid=" + id);
            } else {
                r.redirect(LOGIN_ERROR);
            }
        } else if ("/mobile/home.html".equals(path)) {
            String user = session == null ? null : sessions.get(session);
            if (user == null || user.isEmpty()) {
                r.redirect(LOGIN_ERROR);
            } else {
                r.html("Home", "<p>Welcome " + esc(user) + "</p>");
            }
        } else if ("/mobile/api/helix/resource/get".equals(path)) {
            String user = session == null ? null : sessions.get(session);
            String name = r.param("name") != null ? r.param("name") : r.param("id");
            if (name == null) {
                name = r.query == null ? "" : URLDecoder.decode(r.query, "UTF-8");
            }
            if (user == null || user.isEmpty()) {
                r.redirect(BASE + "/login.html?login_error=true");
            } else {
                r.redirect(BASE + "/helix/" + URLEncoder.encode(name, "UTF-8"));
            }
        } else if (path.startsWith("/helix/")) {
            r.html("Resource", "<p>Resource " + esc(URLDecoder.decode(path.substring(7), "UTF-8")) + "</p>");
        } else if ("/login.html".equals(path)) {
            r.html("Login", "<p>Bad username or password</p>");
        } else if ("/mobile/launch.aspx".equals(path) || "/mobile/list.aspx".equals(path)) {
            StubData.User user = data.user(new String[] {r.param("id"), r.param("Password"), r.param("CompanyID")});
            if (user == null) {
                r.redirect(LOGIN_ERROR);
                return;
            }
            StringBuilder html = new StringBuilder("<h1>" + esc(user.settings.get("appName")) + "</h1>");
            if ("h".equals(r.param("t"))) {
                html.append("<p>Help: choose a course; the buttons below open the features.</p>");
            }
            html.append("<ul>");
            for (StubData.Course c : data.courses.values()) {
                html.append("<li><a href=\"").append(BASE).append("/mobile/course.aspx?CourseID=").append(c.id)
                        .append("\">").append(esc(c.name)).append("</a></li>");
            }
            r.html(user.settings.get("appName"), html.append("</ul>").toString());
        } else if ("/mobile/course.aspx".equals(path)) {
            StubData.Course course = data.courses.get(r.param("CourseID"));
            if (course == null) {
                r.notFound("course " + r.param("CourseID"));
            } else {
                r.send(200, "text/html; charset=utf-8", Files.readAllBytes(new File(course.folder, "index.html").toPath()));
            }
        } else if ("/mobile/product.aspx".equals(path)) {
            Element product = r.param("code") == null ? null : data.products.get(r.param("code"));
            StubData.Course course = product == null ? null : data.courses.get(product.getAttribute("course"));
            if (course == null) {
                r.notFound("product " + r.param("code"));
            } else {
                r.html(product.getAttribute("name"), "<h1>" + esc(product.getAttribute("name")) + "</h1><a href=\""
                        + BASE + "/mobile/course.aspx?CourseID=" + course.id + "\">" + esc(course.name) + "</a>");
            }
        } else if ("/Option.aspx".equals(path)) {
            StubData.User user = data.user(new String[] {r.param("id"), r.param("Password"), r.param("CompanyID")});
            if (user == null) {
                r.redirect(LOGIN_ERROR);
                return;
            }
            StringBuilder html = new StringBuilder("<h1>Options of " + esc(user.name) + "</h1><ul>");
            for (Map.Entry<String, String> s : user.settings.entrySet()) {
                html.append("<li>").append(esc(s.getKey())).append(": ").append(esc(s.getValue())).append("</li>");
            }
            r.html("Options", html.append("</ul>").toString());
        } else if ("/Quiz/ShowMobileQuiz.aspx".equals(path)) {
            quizPage(r);
        } else if ("/livechat/chat.aspx".equals(path)) {
            r.html("Live chat", "<h1>Live chat</h1><form><input name=\"name\"/><input name=\"email\"/>"
                    + "<textarea name=\"question\"></textarea></form><a href=\"ShowUserCommentData.aspx\">Files</a>");
        } else if ("/livechat/ShowUserCommentData.aspx".equals(path)) {
            StringBuilder html = new StringBuilder("<ul>");
            File[] files = new File(data.store, "chat").listFiles((dir, n) -> !n.endsWith(".txt"));
            for (File f : files == null ? new File[0] : files) {
                html.append("<li><a href=\"").append(BASE).append("/livechat/files/").append(f.getName()).append("\">")
                        .append(esc(f.getName())).append("</a></li>");
            }
            r.html("Comments", html.append("</ul>").toString());
        } else if ("/livechat/UserCommentData.aspx".equals(path) && "POST".equals(r.method)) {
            chatUpload(r);
        } else if (path.startsWith("/livechat/files/")) {
            File file = new File(new File(data.store, "chat"), new File(path.substring(16)).getName());
            if (file.isFile()) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                r.send(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
            } else {
                r.notFound(path);
            }
        } else if (path.startsWith("/courses/") && path.endsWith(".zip")) {
            StubData.Course course = data.courses.get(path.substring(9, path.length() - 4));
            if (course == null) {
                r.notFound(path);
            } else {
                r.send(200, "application/zip", data.zip(course));
            }
        } else {
            r.notFound(path);
        }
    }

    private void quizPage(Request r) throws IOException {
        StubData.User user = data.user(new String[] {r.param("uid"), r.param("pwd"), r.param("compcode")});
        String quiz = r.param("QuizId");
        if (user == null) {
            r.redirect(LOGIN_ERROR);
            return;
        }
        StubData.Course course = data.courses.get(r.param("crsid"));
        File page = course == null || quiz == null ? null : new File(course.folder, "Quiz" + new File(quiz).getName() + "/Index.html");
        if (page != null && page.isFile()) {
            r.send(200, "text/html; charset=utf-8", Files.readAllBytes(page.toPath()));
        } else if (course == null) {
            StringBuilder html = new StringBuilder("<h1>Quiz " + esc(String.valueOf(quiz)) + "</h1><ul>");
            for (StubData.Course c : data.courses.values()) {
                html.append("<li><a href=\"").append(BASE).append(r.path).append('?').append(esc(r.query))
                        .append("&amp;crsid=").append(c.id).append("\">").append(esc(c.name)).append("</a></li>");
            }
            r.html("Quiz", html.append("</ul>").toString());
        } else {
            r.notFound("quiz " + quiz + " of course " + course.id);
        }
    }

    /** The live-chat upload: comment, data (user|company|type) and the file ctl02. */
    private void chatUpload(Request r) throws IOException {
        Map<String, Part> parts = multipart(r);
        String[] who = parts.containsKey("data") ? parts.get("data").text().split("\\|", -1) : new String[0];
        StubData.User user = who.length == 3 ? data.users.get(who[0]) : null;
        Part file = parts.get("ctl02");
        if (user == null || !user.company.equals(who[1])) {
            r.send(200, "text/xml; charset=utf-8", "<status>Failed</status><message>Unknown user</message>");
        } else if (file == null || file.filename == null) {
            r.send(200, "text/xml; charset=utf-8", "<status>Failed</status><message>No file</message>");
        } else {
            String comment = parts.containsKey("comment") ? parts.get("comment").text() : "";
            File kept = data.keep("chat", file.filename, file.content,
                    user.name + "|" + who[2] + "\n" + comment);
            r.send(200, "text/xml; charset=utf-8", "<status>Successful</status><message>" + BASE + "/livechat/files/"
                    + kept.getName() + "</message>");
        }
    }

    // ------------------------------------------------------------------ port 443: dev.uploads.example

    private void upload(Request r) throws IOException {
        if (!"/upload.aspx".equals(r.path)) {
            r.notFound(r.path);
        } else if (!"POST".equals(r.method)) {
            r.html("Upload", "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" "
                    + "name=\"__VIEWSTATE\"/><input type=\"file\" name=\"fileUpload1\"/></form>");
        } else {
            Part file = multipart(r).get("fileUpload1");
            if (file == null || file.filename == null) {
                r.send(400, "text/plain; charset=utf-8", "No file in fileUpload1");
            } else {
                File kept = data.keep("uploads", file.filename, file.content, null);
                r.html("Upload", "<p>Uploaded " + esc(kept.getName()) + " (" + file.content.length + " bytes)</p>");
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String filename;
        byte[] content;

        String text() {
            return new String(content, StandardCharsets.UTF_8);
        }
    }

    private static Map<String, Part> multipart(Request r) {
        Map<String, Part> parts = new HashMap<>();
        String type = r.x.getRequestHeaders().getFirst("Content-Type");
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!b.find()) {
            return parts;
        }
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = r.body;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            byte[] sep = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headersEnd = indexOf(body, sep, start);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                if (name.find()) {
                    Part part = new Part();
                    part.filename = file.find() ? file.group(1) : null;
                    int end = Math.max(headersEnd + 4, next - 2); // CRLF before the delimiter
                    part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, end);
                    parts.put(name.group(1), part);
                }
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The text of the first element with that name in an XML body (entities decoded), or the fallback. */
    static String element(String xml, String name, String fallback) {
        Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        if (!m.find()) {
            return fallback;
        }
        Matcher e = Pattern.compile("&(#x?[0-9a-fA-F]+|lt|gt|quot|apos|amp);").matcher(m.group(1));
        StringBuilder text = new StringBuilder();
        while (e.find()) {
            String entity = e.group(1);
            String c;
            if (entity.startsWith("#x")) {
                c = new String(Character.toChars(Integer.parseInt(entity.substring(2), 16)));
            } else if (entity.startsWith("#")) {
                c = new String(Character.toChars(Integer.parseInt(entity.substring(1))));
            } else {
                c = Map.of("lt", "<", "gt", ">", "quot", "\"", "apos", "'", "amp", "&").get(entity);
            }
            e.appendReplacement(text, Matcher.quoteReplacement(c));
        }
        e.appendTail(text);
        return text.toString();
    }

    /** Decodes a query or form body (a=b&c=d) into its parameters. */
    static Map<String, String> form(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    // a malformed pair is left out
                }
            }
        }
        return params;
    }

    private static String cookie(Request r, String name) {
        List<String> headers = r.x.getRequestHeaders().get("Cookie");
        if (headers != null) {
            for (String header : headers) {
                for (String c : header.split(";")) {
                    String[] kv = c.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equals(name)) {
                        return kv[1];
                    }
                }
            }
        }
        return null;
    }

    static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
