/*
 * Stand-in for the game's update server, which cannot be had here. It serves over HTTPS, on
 * 127.0.0.1:443 under the name updates.example (stubs/hosts points that name here), a version.json
 * and the ZIP that it builds from a published game folder, and answers a Range request with 206 and
 * the rest of the file. mockwebserver3 and okhttp-tls do the HTTP and TLS part.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;

import mockwebserver3.Dispatcher;
import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;
import org.json.JSONObject;

public final class UpdateServer implements Closeable {
    public static final String HOST = "updates.example";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private volatile String versionJson;
    private volatile String zipPath;
    private volatile byte[] zip;

    public UpdateServer() throws IOException {
        HeldCertificate certificate =
                new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build()
                .sslSocketFactory());
        // The run trusts this certificate, as a device that has it installed would.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return respond(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }

    /**
     * Publishes a game folder (Game.ini and its .exe) as the given version: its ZIP holds the
     * folder under its own name. Returns the ZIP's SHA-256.
     */
    public String publish(File gameFolder, String version) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        String exe = null;
        try (ZipOutputStream out = new ZipOutputStream(bytes);
             Stream<Path> paths = Files.walk(gameFolder.toPath())) {
            for (File file : paths.map(Path::toFile).sorted().toArray(File[]::new)) {
                if (!file.isFile()) continue;
                String name = gameFolder.toPath().relativize(file.toPath()).toString();
                if (exe == null && name.toLowerCase().endsWith(".exe")) exe = name;
                ZipEntry entry = new ZipEntry(gameFolder.getName() + "/" + name);
                entry.setTime(file.lastModified());
                out.putNextEntry(entry);
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        if (exe == null) throw new IOException("No .exe in " + gameFolder);
        byte[] data = bytes.toByteArray();
        String sha = sha256(data);
        zip = data;
        zipPath = "/packages/" + sha.substring(0, 12) + ".zip";
        versionJson = new JSONObject()
                .put("version", version)
                .put("download_url", "https://" + HOST + zipPath)
                .put("exe", exe)
                .put("sha256", sha)
                .toString();
        return sha;
    }

    /** The SHA-256 of the bytes, as lowercase hex. */
    public static String sha256(byte[] data) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            sha.append(String.format("%02x", b & 0xff));
        }
        return sha.toString();
    }

    /** Answers requests for the path with the response instead, until reset. */
    public void answer(String path, MockResponse response) {
        answers.put(path, response);
    }

    public void reset() {
        answers.clear();
    }

    private MockResponse respond(RecordedRequest request) {
        String path = request.getUrl().encodedPath();
        MockResponse answer = answers.get(path);
        if (answer != null) return answer;
        if (path.equals("/version.json") && versionJson != null) {
            return new MockResponse.Builder().addHeader("Content-Type", "application/json")
                    .body(versionJson).build();
        }
        byte[] data = zip;
        if (path.equals(zipPath)) {
            String range = request.getHeaders().get("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()
                    && Long.parseLong(matcher.group(1)) < data.length) {
                int from = Integer.parseInt(matcher.group(1));
                return new MockResponse.Builder().code(206)
                        .addHeader("Content-Range",
                                "bytes " + from + "-" + (data.length - 1) + "/" + data.length)
                        .body(new Buffer().write(data, from, data.length - from)).build();
            }
            return new MockResponse.Builder().body(new Buffer().write(data)).build();
        }
        return new MockResponse.Builder().code(404).build();
    }

    @Override
    public void close() {
        server.close();
    }
}
