/*
 * Answers every host the app contacts from one loopback HttpServer. handle parses the request
 * (query and form parameters, session cookie), route picks a handler by the Host header, and each
 * handler builds an XML or JSON reply from the shared StubData. Handlers run one at a time inside
 * synchronized(this), which guards the data, the session map and the tracker counts. Images,
 * streams and the programme guide are generated rather than stored: any image path gives a 16x16
 * PNG, any non-playlist stream path gives one second of silence, and the guide repeats each
 * channel's list from midnight.
 */
package com.calvetra.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * One HTTP server for every host the app names: the content API (api-tv.example, api-uz.example
 * and the server that communicate.xml returns), the news portal, the ad server and the image and
 * stream hosts. It is meant to be the JVM's HTTP proxy (see {@link #useAsProxy()}), so requests
 * come in proxy form and the Host header tells the hosts apart.
 *
 * <p>The data is read from the folder named by the system property {@value #DATA_PROPERTY}
 * (default stubs/data) and then lives in memory.
 */
public final class StubServer {

    public static final String DATA_PROPERTY = "stubserver.data";

    /** The API server that communicate.xml names. */
    public static final String SERVER_URL = "http://api.content.example";
    public static final String NEWS_HOST = "news.portal.example";
    public static final String ADS_HOST = "ads.example";
    public static final String IMAGE_HOST = "img.example";
    public static final String STREAM_HOST = "stream.example";

    private static final String COOKIE = "SESSIONID";
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_.-]{3,20}");

    final StubData mData;
    /**
     * Sessions live only in memory and never expire; an entry stays until this server object is
     * gone.
     */
    private final Map<String, StubData.User> mSessions = new HashMap<>();
    private final Map<String, Integer> mCounts = new TreeMap<>();
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public StubServer() throws IOException {
        this(new File(System.getProperty(DATA_PROPERTY, "stubs/data")));
    }

    public StubServer(File dataFolder) throws IOException {
        mData = new StubData(dataFolder);
    }

    /** Starts on 127.0.0.1 with a free port and returns the port. */
    public int start() throws IOException {
        return start(0);
    }

    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mExecutor = Executors.newCachedThreadPool(r -> {
            java.lang.Thread t = new java.lang.Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    /** Makes every plain HTTP request of this JVM go through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    /**
     * Requests received by the ad server's tracker for this event: "impression", a VAST tracking
     * event ("start", "firstQuartile", "complete", "skip", ...) or an extension ("addClick",
     * "skipAd"). The wrapper and the inline document each carry their own impression and start and
     * complete trackers.
     */
    public synchronized int getCount(String event) {
        Integer count = mCounts.get(event);
        return count != null ? count : 0;
    }

    public synchronized Map<String, Integer> getCounts() {
        return new TreeMap<>(mCounts);
    }

    /** Manual runs: starts on the given port (default 8080) and prints it. */
    public static void main(String[] args) throws IOException {
        int port = new StubServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server on 127.0.0.1:" + port + " (use it as the HTTP proxy)");
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Request {
        String method;
        String host;
        String path;
        final Map<String, String> params = new HashMap<>();
        String session;
    }

    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        String cookie;

        Reply(String type, String body) {
            this(type, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        static Reply notFound() {
            Reply reply = new Reply("text/plain; charset=UTF-8", "Not found");
            reply.status = 404;
            return reply;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Request request = new Request();
            URI uri = exchange.getRequestURI();
            request.method = exchange.getRequestMethod();
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (host == null) {
                host = uri.getHost();
            }
            request.host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.US);
            request.path = uri.getRawPath().replaceAll("/+", "/");
            parse(uri.getRawQuery(), request.params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), request.params);
            }
            String cookies = exchange.getRequestHeaders().getFirst("Cookie");
            if (cookies != null) {
                for (String cookie : cookies.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && COOKIE.equals(pair[0])) {
                        request.session = pair[1];
                    }
                }
            }

            Reply reply;
            // Only one request is routed at a time, which keeps the shared data and counters
            // consistent across the pool's threads.
            synchronized (this) {
                reply = route(request);
            }

            if (reply.cookie != null) {
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + reply.cookie + "; Path=/");
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            boolean head = "HEAD".equals(request.method);
            // A length of -1 sends no body; it is used for HEAD and for empty replies.
            exchange.sendResponseHeaders(reply.status, head || reply.body.length == 0 ? -1 : reply.body.length);
            if (!head && reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            String[] pair = part.split("=", 2);
            params.put(decode(pair[0]), pair.length > 1 ? decode(pair[1]) : "");
        }
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private Reply route(Request r) {
        // Any host other than the four fixed names, including the API servers, is answered by api.
        switch (r.host) {
            case NEWS_HOST:
                return news(r);
            case ADS_HOST:
                return ads(r);
            case IMAGE_HOST:
                return new Reply("image/png", png(r.path));
            case STREAM_HOST:
                return stream(r.path);
            default:
                return api(r);
        }
    }

    // ---------------------------------------------------------------- content API

    private Reply api(Request r) {
        String path = r.path;
        Matcher m;
        if (path.equals("/communicate.xml")) {
            return xml(new Xml("communicate").el("serverUrl", SERVER_URL).end());
        } else if (path.equals("/users/login.xml")) {
            return login(r);
        } else if (path.equals("/users/register.xml")) {
            return register(r);
        } else if (path.equals("/vouchers/paid.xml")) {
            return paidVouchers(r);
        } else if (path.equals("/transfers/vouchers.xml")) {
            Xml x = new Xml("vouchers").open("vouchers");
            for (StubData.Voucher v : mData.vouchers) {
                x.open("voucher").el("id", v.id).el("title", v.title).el("lifetime", v.lifetime)
                        .el("amount", v.amount).close();
            }
            return xml(x.close().end());
        } else if ((m = match("/transfers/vouchers/(\\d+)\\.xml", path)) != null && r.params.containsKey("pay")) {
            return buy(r, Integer.parseInt(m.group(1)));
        } else if ((m = match("/articles/(\\d+)\\.xml", path)) != null) {
            StubData.Article a = mData.article(Integer.parseInt(m.group(1)));
            return a == null ? Reply.notFound()
                    : xml(new Xml("article").el("id", a.id).el("title", a.title).el("text", a.text).end());
        } else if ((m = match("/holders/show/(\\d+)\\.xml", path)) != null) {
            StubData.Holder h = mData.holder(Integer.parseInt(m.group(1)));
            return h == null ? Reply.notFound()
                    : xml(new Xml("holder").el("id", h.id).el("androidBanner", h.androidBanner).end());
        } else if (path.equals("/channels/channels.xml")) {
            return channelList(r, mData.channels, 1);
        } else if (path.equals("/channels/listRadio.xml")) {
            return channelList(r, mData.radio, 2);
        } else if ((m = match("/channels/show/(\\d+)\\.xml", path)) != null) {
            return channel(r, Integer.parseInt(m.group(1)));
        } else if ((m = match("/channels/guide/(\\d+)\\.json", path)) != null) {
            StubData.Channel c = mData.channel(Integer.parseInt(m.group(1)));
            if (c == null) {
                return Reply.notFound();
            }
            return json(map("channelguides", map("guidelist", guide(c))));
        } else if (path.equals("/channels/channels.json")) {
            List<Object> list = new ArrayList<>();
            for (StubData.Channel c : mData.channels) {
                list.add(map("id", c.id, "name", c.name, "guides", guide(c)));
            }
            return json(map("channels", map("channels", list)));
        } else if (path.equals("/videos/medias.xml")) {
            return videos(r);
        }
        return Reply.notFound();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private Reply login(Request r) {
        StubData.User user;
        String cookie = null;
        if ("POST".equals(r.method)) {
            user = mData.user(r.params.getOrDefault("username", ""));
            String hash = r.params.get("password");
            // The client sends the password already hashed. The stored MD5 hex is compared
            // ignoring case, and a failed login still answers 200 with a message rather than an
            // HTTP error.
            if (user == null || hash == null || !hash.equalsIgnoreCase(user.passwordMd5)) {
                return xml(new Xml("user").el("message", "Incorrect username or password").end());
            }
            cookie = UUID.randomUUID().toString();
            mSessions.put(cookie, user);
        } else {
            // A GET only checks the session cookie and returns the logged-in user without setting
            // a new cookie.
            user = user(r);
            if (user == null) {
                return xml(new Xml("user").el("message", "Not logged in").end());
            }
        }
        Reply reply = xml(new Xml("user").el("message", "ok").el("id", user.id).el("username", user.username)
                .el("balance", user.balance.toPlainString()).end());
        reply.cookie = cookie;
        return reply;
    }

    private StubData.User user(Request r) {
        return r.session != null ? mSessions.get(r.session) : null;
    }

    private Reply register(Request r) {
        String username = r.params.getOrDefault("username", "").trim();
        String password = r.params.getOrDefault("password", "");
        String email = r.params.getOrDefault("email", "").trim();
        List<String> errors = new ArrayList<>();
        if (!USERNAME.matcher(username).matches()) {
            errors.add("Username must be 3 to 20 letters, digits or _ . -");
        } else if (mData.user(username) != null) {
            errors.add("Username is already taken");
        }
        if (password.length() < 6) {
            errors.add("Password must be at least 6 characters");
        } else if (!password.equals(r.params.get("confirmPassword"))) {
            errors.add("Passwords do not match");
        }
        if (!EMAIL.matcher(email).matches()) {
            errors.add("Invalid e-mail address");
        } else {
            for (StubData.User u : mData.users) {
                if (email.equalsIgnoreCase(u.email)) {
                    errors.add("E-mail is already registered");
                    break;
                }
            }
        }
        if (!"true".equals(r.params.get("approved"))) {
            errors.add("You must accept the user agreement");
        }
        Xml x = new Xml("registerUserForm");
        if (!errors.isEmpty()) {
            x.el("message", "error").open("errors").attr("length", errors.size());
            for (String error : errors) {
                x.el("error", error);
            }
            return xml(x.close().end());
        }
        // The new id is one above the highest existing id, e.g. ids 3 and 7 give 8; an empty user
        // list gives 1.
        StubData.User user = new StubData.User();
        for (StubData.User u : mData.users) {
            user.id = Math.max(user.id, u.id);
        }
        user.id++;
        user.username = username;
        user.email = email;
        user.passwordMd5 = md5(password);
        mData.users.add(user);
        return xml(x.el("message", "ok").end());
    }

    private static boolean active(StubData.User user) {
        if (user != null) {
            long now = System.currentTimeMillis();
            for (StubData.UserVoucher v : user.vouchers) {
                if (v.expires.getTime() > now) {
                    return true;
                }
            }
        }
        return false;
    }

    private Reply paidVouchers(Request r) {
        StubData.User user = user(r);
        Xml x = new Xml("userVouchers").open("uservouchers");
        if (user != null) {
            long now = System.currentTimeMillis();
            for (StubData.UserVoucher v : user.vouchers) {
                if (v.expires.getTime() > now) {
                    x.open("userVoucher").el("voucherName", v.name).el("expiredDate", format(v.expires)).close();
                }
            }
        }
        return xml(x.close().end());
    }

    private Reply buy(Request r, int id) {
        StubData.User user = user(r);
        StubData.Voucher voucher = mData.voucher(id);
        String error = null;
        if (user == null) {
            error = "Please log in";
        } else if (voucher == null) {
            error = "No such voucher";
        } else if (user.balance.compareTo(new BigDecimal(voucher.amount)) < 0) {
            error = "Not enough money on the balance";
        }
        Xml x = new Xml("transfer");
        if (error != null) {
            return xml(x.el("result", false).open("errors").el("error", error).close().end());
        }
        user.balance = user.balance.subtract(new BigDecimal(voucher.amount));
        StubData.UserVoucher paid = new StubData.UserVoucher();
        paid.name = voucher.title;
        // lifetime is in days; multiplying by the long DAY makes the product long, so 30 days adds
        // 2,592,000,000 ms without int overflow.
        paid.expires = new Date(System.currentTimeMillis() + voucher.lifetime * DAY);
        user.vouchers.add(paid);
        return xml(x.el("result", true).el("balance", user.balance.toPlainString()).end());
    }

    /** A commercial channel is disabled unless the session's user holds an unexpired voucher. */
    private Reply channelList(Request r, List<StubData.Channel> channels, int type) {
        boolean paid = active(user(r));
        Xml x = new Xml("channels").el("mediaHost", "http://" + IMAGE_HOST).el("streamHost", "http://" + STREAM_HOST)
                .open("channelList");
        for (StubData.Channel c : channels) {
            boolean disabled = c.commercial && !paid;
            x.open("channels").el("id", c.id).el("name", c.name).el("logo", c.logo).el("type", type)
                    .open("providerCountry").el("icon", c.icon).close()
                    .el("commercialChannel", c.commercial).el("disabled", disabled);
            if (type == 2) {
                threads(x, c, disabled);
            }
            x.close();
        }
        return xml(x.close().end());
    }

    private Reply channel(Request r, int id) {
        StubData.Channel c = mData.channel(id);
        if (c == null) {
            return Reply.notFound();
        }
        boolean disabled = c.commercial && !active(user(r));
        Xml x = new Xml("channels").el("id", c.id).el("name", c.name).el("logo", c.logo)
                .el("type", mData.channels.contains(c) ? 1 : 2).el("disabled", disabled);
        if (c.idfaUrl != null) {
            x.el("idfaUrl", c.idfaUrl);
        }
        if (c.idfaParamName != null) {
            x.el("idfaParamName", c.idfaParamName);
        }
        threads(x, c, disabled);
        return xml(x.end());
    }

    /** A disabled channel's threads are left out. */
    private static void threads(Xml x, StubData.Channel c, boolean disabled) {
        x.open("threads");
        if (!disabled) {
            for (StubData.Thread t : c.threads) {
                x.open("channelThreads").el("threadType", t.type).el("threadAddress", t.address).close();
            }
        }
        x.close();
    }

    /** Today's and tomorrow's programmes: the channel's list repeated from local midnight. */
    private static List<Object> guide(StubData.Channel c) {
        List<Object> list = new ArrayList<>();
        if (c.guide.isEmpty()) {
            return list;
        }
        // Starting from local midnight today, entries are laid end to end until two days are
        // covered. For example, (News, 60) then (Film, 90) gives News at 0:00, Film at 1:00, News
        // at 2:30, and so on. Each entry id is the channel id times 1000 plus the index.
        long time = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        long end = time + 2 * DAY;
        for (int i = 0; time < end; i++) {
            String[] programme = c.guide.get(i % c.guide.size());
            list.add(map("id", c.id * 1000 + i, "program", programme[0], "startTime", time));
            time += TimeUnit.MINUTES.toMillis(Integer.parseInt(programme[1]));
        }
        return list;
    }

    /** type (all when missing), search in title and description, newest first, size a page from page 1. */
    private Reply videos(Request r) {
        String type = r.params.get("type");
        String search = lower(r.params.get("search"));
        List<StubData.Video> found = new ArrayList<>();
        for (StubData.Video v : mData.videos) {
            if ((type == null || type.isEmpty() || type.equals(v.type))
                    && (search == null || lower(v.title).contains(search) || lower(v.description).contains(search))) {
                found.add(v);
            }
        }
        // dateCreated strings in yyyy-MM-dd HH:mm:ss sort correctly as text, so the reversed
        // comparison puts the newest first.
        found.sort((a, b) -> b.dateCreated.compareTo(a.dateCreated));
        Xml x = new Xml("medias").open("mediaList");
        for (StubData.Video v : page(found, number(r.params.get("page"), 1), number(r.params.get("size"), 20))) {
            x.open("medias").el("id", v.id).el("title", v.title).el("picture", v.picture)
                    .el("dateCreated", v.dateCreated).el("fileSizeHighdef", v.fileSizeHighdef)
                    .el("highdefPath", v.highdefPath).el("description", v.description)
                    .el("holderId", v.holderId).close();
        }
        return xml(x.close().end());
    }

    // ---------------------------------------------------------------- news portal

    private Reply news(Request r) {
        String json = r.params.get("json");
        String p = r.params.get("p");
        if ("submit_comment".equals(json)) {
            return submitComment(r);
        } else if (json != null && p != null) {
            StubData.Post post = mData.post(number(p, 0));
            if (post == null) {
                return json(map("status", "error", "error", "Not found."));
            }
            Map<String, Object> map = post(post);
            List<Object> comments = new ArrayList<>();
            for (StubData.Comment c : post.comments) {
                if (!c.pending) {
                    comments.add(map("name", c.name, "content", c.content, "date", c.date));
                }
            }
            map.put("comments", comments);
            return json(map("status", "ok", "post", map));
        } else if (json != null) {
            return newsList(r);
        }
        return Reply.notFound();
    }

    /** count a page from page 1, newest first, s searched in title, excerpt and content. */
    private Reply newsList(Request r) {
        String search = lower(r.params.get("s"));
        List<StubData.Post> found = new ArrayList<>();
        for (StubData.Post post : mData.news) {
            if (search == null || lower(post.title).contains(search) || lower(post.excerpt).contains(search)
                    || lower(post.content).contains(search)) {
                found.add(post);
            }
        }
        found.sort((a, b) -> b.date.compareTo(a.date));
        int count = number(r.params.get("count"), 10);
        String include = r.params.get("include");
        List<Object> posts = new ArrayList<>();
        for (StubData.Post post : page(found, number(r.params.get("page"), 1), count)) {
            Map<String, Object> map = post(post);
            if (include != null) {
                map.keySet().retainAll(Arrays.asList(include.split(",")));
            }
            posts.add(map);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "ok");
        answer.put("count", posts.size());
        answer.put("count_total", found.size());
        // Pages round up: 25 posts with count 10 give (25 + 9) / 10 = 3.
        answer.put("pages", (found.size() + count - 1) / count);
        answer.put("posts", posts);
        return json(answer);
    }

    private static Map<String, Object> post(StubData.Post post) {
        String thumbnail = "http://" + IMAGE_HOST + "/news/" + post.id + "-150x150.jpg";
        String full = "http://" + IMAGE_HOST + "/news/" + post.id + ".jpg";
        int approved = 0;
        for (StubData.Comment c : post.comments) {
            approved += c.pending ? 0 : 1;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", post.id);
        map.put("url", "http://" + NEWS_HOST + "/?p=" + post.id);
        map.put("title", post.title);
        map.put("content", post.content);
        map.put("excerpt", post.excerpt);
        map.put("date", post.date);
        map.put("comment_count", approved);
        map.put("thumbnail", thumbnail);
        map.put("thumbnail_images", map(
                "full", map("url", full, "width", 640, "height", 360),
                "thumbnail", map("url", thumbnail, "width", 150, "height", 150)));
        return map;
    }

    /**
     * Kept pending unless the same name and e-mail already have an approved comment, as a blog
     * that holds first comments for moderation does.
     */
    private Reply submitComment(Request r) {
        StubData.Post post = mData.post(number(r.params.get("post_id"), 0));
        String name = r.params.getOrDefault("name", "").trim();
        String email = r.params.getOrDefault("email", "").trim();
        String content = r.params.getOrDefault("content", "").trim();
        String error = null;
        if (post == null) {
            error = "Post not found.";
        } else if (name.isEmpty() || email.isEmpty()) {
            error = "Please fill in the required fields (name, email).";
        } else if (!EMAIL.matcher(email).matches()) {
            error = "Please enter a valid email address.";
        } else if (content.isEmpty()) {
            error = "Please type a comment.";
        }
        if (error != null) {
            return json(map("status", "error", "error", error));
        }
        StubData.Comment comment = new StubData.Comment();
        comment.name = name;
        comment.email = email;
        comment.content = content;
        comment.date = format(new Date());
        comment.pending = true;
        for (StubData.Post p : mData.news) {
            for (StubData.Comment c : p.comments) {
                if (!c.pending && name.equalsIgnoreCase(c.name) && email.equalsIgnoreCase(c.email)) {
                    // Approval is automatic when an approved comment with the same name and
                    // e-mail, compared ignoring case, exists on any post.
                    comment.pending = false;
                }
            }
        }
        post.comments.add(comment);
        return json(map("status", comment.pending ? "pending" : "ok"));
    }

    // ---------------------------------------------------------------- ad server

    private Reply ads(Request r) {
        Matcher m;
        if (r.path.equals("/track")) {
            String event = r.params.getOrDefault("e", "");
            // Only the e parameter is counted; ad and from are ignored, so wrapper and inline hits
            // for the same event add to one count.
            mCounts.put(event, getCount(event) + 1);
            return new Reply("image/png", png(r.path));
        } else if ((m = match("/vast/(wrapper|inline)/(\\d+)\\.xml", r.path)) != null) {
            StubData.Ad ad = mData.ad(Integer.parseInt(m.group(2)));
            return ad == null ? Reply.notFound() : vast(ad, m.group(1).equals("wrapper"));
        }
        return Reply.notFound();
    }

    private static final String[] EVENTS = {"creativeView", "start", "firstQuartile", "midpoint", "thirdQuartile",
            "complete", "mute", "unmute", "pause", "resume", "fullscreen", "skip"};

    /** The wrapper names the inline document and adds its own impression, start and complete trackers. */
    private Reply vast(StubData.Ad ad, boolean wrapper) {
        String from = wrapper ? "wrapper" : "inline";
        Xml x = new Xml("VAST").attr("version", "3.0").open("Ad").attr("id", ad.id).open(wrapper ? "Wrapper" : "InLine")
                .el("AdSystem", "Stub ads");
        if (wrapper) {
            x.el("VASTAdTagURI", "http://" + ADS_HOST + "/vast/inline/" + ad.id + ".xml");
        } else {
            x.el("AdTitle", "Ad " + ad.id);
        }
        x.el("Impression", tracker("impression", ad, from)).open("Creatives").open("Creative").open("Linear");
        if (!wrapper && ad.skipOffset != null) {
            x.attr("skipoffset", ad.skipOffset);
        }
        if (!wrapper) {
            x.el("Duration", ad.duration);
        }
        x.open("TrackingEvents");
        for (String event : EVENTS) {
            if (!wrapper || event.equals("start") || event.equals("complete")) {
                x.open("Tracking").attr("event", event).text(tracker(event, ad, from)).close();
            }
        }
        x.close();
        if (!wrapper) {
            x.open("VideoClicks").el("ClickThrough", ad.clickThrough).close()
                    .open("MediaFiles").open("MediaFile").attr("delivery", "progressive").attr("type", "video/mp4")
                    .attr("width", 640).attr("height", 360).text(ad.media).close().close();
        }
        x.close().close().close();
        if (!wrapper) {
            x.open("Extensions");
            if (ad.skipTime != null) {
                x.open("Extension").attr("type", "skipTime").text(ad.skipTime).close();
                x.open("Extension").attr("type", "skipAd").text(tracker("skipAd", ad, from)).close();
            }
            if (ad.linkText != null) {
                x.open("Extension").attr("type", "linkTxt").text(ad.linkText).close();
            }
            x.open("Extension").attr("type", "addClick").text(tracker("addClick", ad, from)).close();
            x.close();
        }
        return xml(x.close().close().end());
    }

    private static String tracker(String event, StubData.Ad ad, String from) {
        return "http://" + ADS_HOST + "/track?e=" + event + "&ad=" + ad.id + "&from=" + from;
    }

    // ---------------------------------------------------------------- images and streams

    /** A 16x16 PNG whose colour follows the path. */
    static byte[] png(String path) {
        int size = 16;
        // OR-ing with 0x404040 keeps each colour byte at least 64, so no pixel is pure black, and
        // the same path always gives the same colour.
        int rgb = path.hashCode() | 0x404040;
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream out = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < size; y++) {
                    out.write(0);
                    for (int x = 0; x < size; x++) {
                        out.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        out.write(int32(data.length));
        out.write(name);
        out.write(data);
        out.write(int32((int) crc.getValue()));
    }

    private static byte[] int32(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** An HLS playlist for .m3u8 paths, otherwise one second of silent 8 kHz mono WAV. */
    private static Reply stream(String path) {
        if (path.endsWith(".m3u8")) {
            return new Reply("application/vnd.apple.mpegurl",
                    "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXT-X-MEDIA-SEQUENCE:0\n"
                            + "#EXTINF:10.0,\nsegment0.ts\n");
        }
        int samples = 8000;
        byte[] wav = new byte[44 + samples];
        System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
        putLe(wav, 4, 36 + samples);
        System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
        putLe(wav, 16, 16);
        putLe(wav, 20, 1 | 1 << 16);
        putLe(wav, 24, samples);
        putLe(wav, 28, samples);
        putLe(wav, 32, 1 | 8 << 16);
        System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
        putLe(wav, 40, samples);
        Arrays.fill(wav, 44, wav.length, (byte) 0x80);
        return new Reply("audio/wav", wav);
    }

    private static void putLe(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static <T> List<T> page(List<T> list, int page, int size) {
        // page is 1-based and the start is clamped at 0, e.g. page 3 with size 20 starts at 40. A
        // start past the end gives an empty list; otherwise the result is a view of the list.
        int from = Math.max(0, (page - 1) * Math.max(size, 1));
        return from >= list.size() ? new ArrayList<>() : list.subList(from, Math.min(list.size(), from + size));
    }

    private static int number(String value, int fallback) {
        try {
            // A null value throws NullPointerException on trim, which is caught here like a parse
            // failure and gives the fallback.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String lower(String value) {
        return value == null || value.isEmpty() ? null : value.toLowerCase(Locale.ROOT);
    }

    private static String format(Date date) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(date);
    }

    static String md5(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Reply xml(String body) {
        return new Reply("application/xml; charset=UTF-8", body);
    }

    private Reply json(Object value) {
        return new Reply("application/json; charset=UTF-8", mGson.toJson(value));
    }

    /** Writes XML element by element, escaping text and attribute values. */
    private static final class Xml {
        private final StringBuilder mOut = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        private final List<String> mOpen = new ArrayList<>();
        private boolean mInTag;

        Xml(String root) {
            open(root);
        }

        static String escape(String value) {
            return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }

        private void endTag() {
            if (mInTag) {
                mOut.append('>');
                mInTag = false;
            }
        }

        Xml open(String name) {
            endTag();
            mOut.append('<').append(name);
            mOpen.add(name);
            mInTag = true;
            return this;
        }

        Xml attr(String name, Object value) {
            mOut.append(' ').append(name).append("=\"").append(escape(String.valueOf(value))).append('"');
            return this;
        }

        Xml text(Object value) {
            endTag();
            mOut.append(escape(value == null ? "" : String.valueOf(value)));
            return this;
        }

        Xml close() {
            endTag();
            // close pops the most recently opened name, so opens and closes must nest; end closes
            // whatever is still open.
            mOut.append("</").append(mOpen.remove(mOpen.size() - 1)).append('>');
            return this;
        }

        Xml el(String name, Object value) {
            return open(name).text(value).close();
        }

        String end() {
            while (!mOpen.isEmpty()) {
                close();
            }
            return mOut.toString();
        }
    }
}
