/*
 * Talks to the image server over HTTP: downloads and uploads files by name, and sends an image to
 * get its line points. init must run before any request, because it sets the base address from the
 * animation.server property. Every call goes through send, which runs asynchronously and maps the
 * status code to a Response.
 */
package remote;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;
import java.util.function.Function;

import com.gluonhq.connect.GluonObservableList;

import javafx.application.Platform;
import protocol.Response;
import protocol.ResponseStatus;

public final class ServerConnector {
    /**
     * One shared client for all requests, with HTTP/1.1 forced.
     */
    private static final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * Null until init runs.
     */
    private static String server;

    public static void init() {
        server = System.getProperty("animation.server", "http://localhost:8765");
    }

    public static void download(String name, Consumer<Response<byte[]>> callback) {
        // No method is set, so this is a GET and the body is passed on unchanged; the name goes
        // into the path as given, and URI.create throws IllegalArgumentException for characters
        // such as spaces.
        send(HttpRequest.newBuilder(URI.create(server + "/files/" + name)), body -> body, callback);
    }

    public static void upload(String name, byte[] bytes, Consumer<Response<String>> callback) {
        // PUT of the raw bytes; the body of a 200 reply is read as UTF-8 text.
        send(HttpRequest.newBuilder(URI.create(server + "/files/" + name)).PUT(BodyPublishers.ofByteArray(bytes)),
                ServerConnector::text, callback);
    }

    public static void requestLines(byte[] image, Consumer<Response<Object>> callback) {
        // POST of the image bytes to /lines; the reply lines split on single spaces, and a line
        // with fewer than three fields throws inside the JavaFX callback.
        send(HttpRequest.newBuilder(URI.create(server + "/lines")).POST(BodyPublishers.ofByteArray(image)), body -> {
            GluonObservableList<DrawPoint> points = new GluonObservableList<>();
            // one point a line: "type x y"
            text(body).lines().map(line -> line.split(" ")).forEach(point -> points.add(
                    new DrawPoint(Double.parseDouble(point[1]), Double.parseDouble(point[2]), Integer.parseInt(point[0]))));
            // Example: the line "2 10.5 20" becomes DrawPoint(10.5, 20, 2), and an empty body
            // gives an empty list.
            return points;
        }, callback);
    }

    private static String text(byte[] body) {
        return new String(body, StandardCharsets.UTF_8);
    }

    // No answer at all gives the callback null; it always runs on the JavaFX thread.
    private static <T> void send(HttpRequest.Builder request, Function<byte[], T> data, Consumer<Response<T>> callback) {
        // whenComplete fires for success and failure alike; reply is null exactly when the request
        // failed.
        client.sendAsync(request.build(), BodyHandlers.ofByteArray()).whenComplete((reply, error) -> Platform.runLater(() ->
                callback.accept(reply == null ? null : switch (reply.statusCode()) {
                    // data runs only for status 200; every other status turns the body into a
                    // UTF-8 message.
                    case 200 -> new Response<>(ResponseStatus.SUCCESS, null, data.apply(reply.body()));
                    case 401 -> new Response<>(ResponseStatus.NOTLOGIN, text(reply.body()), null);
                    default -> new Response<>(ResponseStatus.FAIL, text(reply.body()), null);
                })));
    }
}
