package s3server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Replacement for the S3 service, which can't be reached here: an HTTP server on 127.0.0.1 that
 * keeps objects in memory, for path-style requests. It lists a bucket (ListObjectsV2 with a
 * prefix and delimiter), puts, copies, deletes and gets objects; it checks no signatures.
 */
public final class S3Server {

    /**
     * Bucket name to its objects, key to content.
     */
    public final Map<String, Map<String, byte[]>> buckets = new ConcurrentSkipListMap<>();
    private final HttpServer server;

    private S3Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static S3Server start() {
        try {
            return new S3Server();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getEndpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), StandardCharsets.UTF_8).substring(1);
        String bucketName = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
        String key = path.substring(bucketName.length()).replaceFirst("^/", "");
        Map<String, byte[]> bucket = buckets.get(bucketName);
        byte[] body = new byte[0];
        int code = 200;
        // A missing bucket, like a missing key further down, gets a bare 404 with no body, unlike
        // S3, which sends an XML error body naming the code, such as NoSuchBucket or NoSuchKey.
        if (bucket == null) {
            code = 404;
        } else if (exchange.getRequestMethod().equals("GET") && key.isEmpty()) {
            // Only the prefix and delimiter parameters are read, and max-keys and continuation
            // tokens are ignored. Each listing therefore comes back whole with IsTruncated false,
            // unlike S3, which returns at most max-keys entries and pages the rest.
            body = list(bucketName, bucket, query(exchange, "prefix"), query(exchange, "delimiter"))
                    .getBytes(StandardCharsets.UTF_8);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            String source = exchange.getRequestHeaders().getFirst("x-amz-copy-source");
            byte[] content = source == null ? exchange.getRequestBody().readAllBytes()
                    : bucket.get(URLDecoder.decode(source, StandardCharsets.UTF_8).replaceFirst("^/?[^/]+/", ""));
            bucket.put(key, content);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(content) + "\"");
            if (source != null) {
                body = ("<CopyObjectResult><ETag>\"" + md5(content) + "\"</ETag><LastModified>2024-01-01T00:00:00.000Z"
                        + "</LastModified></CopyObjectResult>").getBytes(StandardCharsets.UTF_8);
            }
        } else if (exchange.getRequestMethod().equals("DELETE")) {
            bucket.remove(key);
            code = 204;
        } else if (bucket.containsKey(key)) {
            body = bucket.get(key);
        } else {
            code = 404;
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String list(String name, Map<String, byte[]> bucket, String prefix, String delimiter) {
        StringBuilder contents = new StringBuilder();
        Map<String, Boolean> folders = new TreeMap<>();
        for (Map.Entry<String, byte[]> object : bucket.entrySet()) {
            String key = object.getKey();
            if (!key.startsWith(prefix)) {
                continue;
            }
            int cut = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            if (cut >= 0 && cut + 1 < key.length()) {
                folders.put(key.substring(0, cut + 1), true);
            } else if (cut >= 0 && !key.equals(prefix)) {
                folders.put(key, true);
            } else {
                // Every object reports the same fixed LastModified, as the copy result does too,
                // unlike S3, which gives the time the object was last written.
                contents.append("<Contents><Key>").append(key).append("</Key><LastModified>2024-01-01T00:00:00.000Z"
                        + "</LastModified><ETag>\"").append(md5(object.getValue())).append("\"</ETag><Size>")
                        .append(object.getValue().length).append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
            }
        }
        for (String folder : folders.keySet()) {
            contents.append("<CommonPrefixes><Prefix>").append(folder).append("</Prefix></CommonPrefixes>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                + "<Name>" + name + "</Name><Prefix>" + prefix + "</Prefix><Delimiter>" + delimiter + "</Delimiter>"
                + "<MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>" + contents + "</ListBucketResult>";
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
