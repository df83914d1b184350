// Stand-in for Aliyun OSS, its STS credentials server and the CDN in front of it (not served here):
// object requests as the OSS SDK sends them to an IP endpoint (the bucket named in the Host header)
// or path-style (/<bucket>/<key>), objects kept in memory; signatures are not checked.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Keeps objects in memory by bucket and key, and serves OSS object and listing requests, CDN
 * fetches and STS credentials from that store; oss works out the bucket and key from the Host
 * header or the path, then acts by HTTP method: put, get, delete or list.
 */
public class ObjectStore {

    public static class Obj {
        public final byte[] data;
        public final String etag;
        public final String contentType;
        public final Date lastModified = new Date();

        Obj(byte[] data, String contentType) {
            this.data = data;
            this.etag = md5(data);
            this.contentType = contentType;
        }
    }

    /** bucket → key → object. */
    private final Map<String, TreeMap<String, Obj>> buckets = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public synchronized void put(String bucket, String key, byte[] data, String contentType) {
        // A PUT to a bucket never seen before creates that bucket here, unlike OSS, which answers
        // 404 NoSuchBucket for a bucket that does not exist.
        buckets.computeIfAbsent(bucket, b -> new TreeMap<>()).put(key, new Obj(data, contentType));
    }

    public synchronized Obj get(String bucket, String key) {
        TreeMap<String, Obj> b = buckets.get(bucket);
        return b == null ? null : b.get(key);
    }

    public synchronized boolean delete(String bucket, String key) {
        TreeMap<String, Obj> b = buckets.get(bucket);
        return b != null && b.remove(key) != null;
    }

    /**
     * The seeded products' photos, as the app's uploads name them (photo<n>.jpg, one a version in
     * pvs), in each bucket: a plain JPEG filled with one colour a product, its hue taken from its id.
     */
    void putPhotos(List<Db.Product> products, String... buckets) throws IOException {
        for (Db.Product p : products) {
            BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
            int[] pixels = new int[400 * 400];
            Arrays.fill(pixels, Color.HSBtoRGB(p.id * 0.618f % 1, 0.45f, 0.85f));
            image.setRGB(0, 0, 400, 400, pixels, 0, 400);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            ImageIO.write(image, "jpg", jpeg);
            for (int n = 1; n <= p.pvs.split("-").length; n++) {
                for (String bucket : buckets) put(bucket, StubServer.APP_PATH + "/shops/products/product" + p.id + "/photo" + n + ".jpg", jpeg.toByteArray(), "image/jpeg");
            }
        }
    }

    /** The object stored last under the key in any bucket: the CDN fronts every bucket. */
    public synchronized Obj newest(String key) {
        Obj found = null;
        for (TreeMap<String, Obj> b : buckets.values()) {
            Obj o = b.get(key);
            if (o != null && (found == null || !o.lastModified.before(found.lastModified))) found = o;
        }
        return found;
    }

    // ---- STS

    /** Fresh temporary credentials for an hour, in the STS app-server's JSON form. */
    public String sts() {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("StatusCode", 200);
        r.put("AccessKeyId", "STS." + token(12));
        r.put("AccessKeySecret", token(20));
        r.put("SecurityToken", token(40));
        r.put("Expiration", iso8601(new Date(System.currentTimeMillis() + 3600_000L), false));
        StubServer.log("STS credentials issued, expire " + r.get("Expiration"));
        return Db.GSON.toJson(r);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return new BigInteger(1, b).toString(36);
    }

    // ---- CDN

    void cdn(HttpExchange x, String key) throws IOException {
        Obj o = newest(key);
        if (o == null) {
            StubServer.send(x, 404, "text/plain", ("not found: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        x.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
        StubServer.send(x, 200, type(o, key), o.data);
    }

    // ---- OSS

    void oss(HttpExchange x, String path, Map<String, String> query) throws IOException {
        String rest = path.startsWith("/") ? path.substring(1) : path;
        int slash = rest.indexOf('/');
        String bucket = slash < 0 ? rest : rest.substring(0, slash);
        String key = slash < 0 ? "" : rest.substring(slash + 1);
        // To an IP endpoint the SDK names the bucket in the Host header ("<bucket>.<ip>:<port>", the
        // client's ipWithHeader) and sends "/" + "/<key>" as the path, which the URI reads as an authority.
        String host = x.getRequestHeaders().getFirst("Host");
        String served = "." + StubServer.HOST + ":" + x.getLocalAddress().getPort();
        if (host != null && host.endsWith(served)) {
            bucket = host.substring(0, host.length() - served.length());
            String raw = x.getRequestURI().toString().replaceFirst("[?].*", "").replaceFirst("^/+", "");
            key = URLDecoder.decode(raw, StandardCharsets.UTF_8);
        }
        String method = x.getRequestMethod();
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        x.getResponseHeaders().set("x-oss-request-id", requestId);
        x.getResponseHeaders().set("Date", rfc822(new Date()));
        if (bucket.isEmpty()) {
            error(x, 400, "InvalidBucketName", "The specified bucket is not valid.", requestId);
        } else if (key.isEmpty()) {
            if (method.equals("GET")) {
                StubServer.send(x, 200, "application/xml", list(bucket, query).getBytes(StandardCharsets.UTF_8));
            } else {
                error(x, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId);
            }
        } else if (method.equals("PUT")) {
            byte[] data = x.getRequestBody().readAllBytes();
            String type = x.getRequestHeaders().getFirst("Content-Type");
            put(bucket, key, data, type);
            StubServer.log("OSS put " + bucket + "/" + key + " (" + data.length + " bytes)");
            x.getResponseHeaders().set("ETag", "\"" + get(bucket, key).etag + "\"");
            StubServer.send(x, 200, null, new byte[0]);
        } else if (method.equals("DELETE")) {
            StubServer.log("OSS delete " + bucket + "/" + key + (delete(bucket, key) ? "" : " (absent)"));
            StubServer.send(x, 204, null, new byte[0]);
        } else if (method.equals("GET") || method.equals("HEAD")) {
            Obj o = get(bucket, key);
            if (o == null) {
                error(x, 404, "NoSuchKey", "The specified key does not exist.", requestId);
                return;
            }
            x.getResponseHeaders().set("ETag", "\"" + o.etag + "\"");
            x.getResponseHeaders().set("Last-Modified", rfc822(o.lastModified));
            // Any Range header is ignored and the whole object is sent, unlike OSS, which returns
            // only the requested bytes with status 206.
            StubServer.send(x, 200, type(o, key), o.data);
        } else {
            error(x, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId);
        }
    }

    /** ListBucketResult of the keys after marker under prefix, rolled up at delimiter. */
    synchronized String list(String bucket, Map<String, String> q) {
        String prefix = q.getOrDefault("prefix", "");
        String marker = q.getOrDefault("marker", "");
        String delimiter = q.getOrDefault("delimiter", "");
        int maxKeys = Integer.parseInt(q.getOrDefault("max-keys", "100"));
        // An unknown bucket lists as empty here, whereas OSS replies 404 NoSuchBucket.
        TreeMap<String, Obj> b = buckets.getOrDefault(bucket, new TreeMap<>());
        StringBuilder contents = new StringBuilder();
        TreeSet<String> prefixes = new TreeSet<>();
        int count = 0;
        String last = null;
        boolean truncated = false;
        for (Map.Entry<String, Obj> e : b.tailMap(marker, false).entrySet()) {
            String key = e.getKey();
            if (!key.startsWith(prefix)) continue;
            int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String name = d < 0 ? key : key.substring(0, d + delimiter.length());
            if (name.compareTo(marker) <= 0 || prefixes.contains(name)) continue;
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            last = name;
            if (d >= 0) {
                prefixes.add(name);
            } else {
                Obj o = e.getValue();
                contents.append("<Contents><Key>").append(xml(key)).append("</Key>")
                        .append("<LastModified>").append(iso8601(o.lastModified, true)).append("</LastModified>")
                        .append("<ETag>\"").append(o.etag).append("\"</ETag>")
                        .append("<Type>Normal</Type><Size>").append(o.data.length).append("</Size>")
                        .append("<StorageClass>Standard</StorageClass>")
                        .append("<Owner><ID>0</ID><DisplayName>0</DisplayName></Owner></Contents>");
            }
        }
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult>")
                .append("<Name>").append(xml(bucket)).append("</Name>")
                .append("<Prefix>").append(xml(prefix)).append("</Prefix>")
                .append("<Marker>").append(xml(marker)).append("</Marker>")
                .append("<MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append("<Delimiter>").append(xml(delimiter)).append("</Delimiter>")
                .append("<IsTruncated>").append(truncated).append("</IsTruncated>");
        if (truncated) s.append("<NextMarker>").append(xml(last)).append("</NextMarker>");
        s.append(contents);
        for (String p : prefixes) s.append("<CommonPrefixes><Prefix>").append(xml(p)).append("</Prefix></CommonPrefixes>");
        return s.append("</ListBucketResult>").toString();
    }

    private static void error(HttpExchange x, int status, String code, String message, String requestId) throws IOException {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>" + requestId + "</RequestId><HostId>" + StubServer.HOST + "</HostId></Error>";
        StubServer.send(x, status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String type(Obj o, String key) {
        if (o.contentType != null) return o.contentType;
        String guess = URLConnection.guessContentTypeFromName(key);
        return guess != null ? guess : "application/octet-stream";
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String iso8601(Date d, boolean millis) {
        SimpleDateFormat f = new SimpleDateFormat(millis ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" : "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    private static String rfc822(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(d);
    }
}
