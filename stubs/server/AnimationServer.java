// Stand-in for the image server the editor talks to, not the real service: stores files and computes
// stroke lines from an image. Run: java stubs/server/AnimationServer.java [port] [folder]
package server;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AnimationServer {
    public static void main(String[] args) throws IOException {
        Path folder = args.length > 1 ? Path.of(args[1]) : Path.of(System.getProperty("java.io.tmpdir"), "animation-server");
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765, folder);
        System.out.println("http://localhost:" + server.getAddress().getPort() + " " + folder);
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/files/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/files/".length());
            Path file = folder.resolve(name);
            if (exchange.getRequestMethod().equals("PUT")) {
                Files.write(file, exchange.getRequestBody().readAllBytes());
                reply(exchange, 200, ("已保存 " + name).getBytes(StandardCharsets.UTF_8));
            } else if (Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, ("服务器上没有文件 " + name).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/lines", exchange -> {
            BufferedImage image = ImageIO.read(exchange.getRequestBody());
            if (image == null) {
                reply(exchange, 400, "无法读取图片".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder lines = new StringBuilder();
            for (int y = 0; y < image.getHeight(); y += 4) {
                int start = -1;
                for (int x = 0; x <= image.getWidth(); x++) {
                    boolean dark = x < image.getWidth() && isDark(image.getRGB(x, y));
                    if (dark && start < 0) {
                        start = x;
                    } else if (!dark && start >= 0) {
                        lines.append("0 ").append(start).append(' ').append(y).append('\n');
                        lines.append("1 ").append(x - 1).append(' ').append(y).append('\n');
                        start = -1;
                    }
                }
            }
            reply(exchange, 200, lines.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        return server;
    }

    private static boolean isDark(int argb) {
        int red = argb >> 16 & 0xff, green = argb >> 8 & 0xff, blue = argb & 0xff;
        return argb >>> 24 == 0xff && 0.2126 * red + 0.7152 * green + 0.0722 * blue < 127.5;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
