// NoticeStub: a local stand-in for the outside notice server (NoticeClient), for runs and tests on
// this machine only; not the real service. GET /notice.json returns the given file as it is on
// disk at that moment, so editing the file changes the notice. Query strings (?t=...) are ignored.
//
//   java stubs/NoticeStub.java PORT FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class NoticeStub {
    static Path file;

    public static void main(String[] args) throws Exception {
        if (args.length != 2) { System.err.println("usage: java stubs/NoticeStub.java PORT FILE"); System.exit(2); }
        int port = Integer.parseInt(args[0]);
        file = Path.of(args[1]).toAbsolutePath();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", NoticeStub::handle);
        server.start();
        System.out.println("NoticeStub (local stand-in, not the real notice server) on http://127.0.0.1:" + port + " serving " + file);
    }

    static void handle(HttpExchange ex) throws IOException {
        int status;
        byte[] body;
        String type = "text/plain; charset=utf-8";
        if (!ex.getRequestMethod().equals("GET")) { status = 405; body = "use GET".getBytes(StandardCharsets.UTF_8); }
        else if (!ex.getRequestURI().getPath().equals("/notice.json")) { status = 404; body = "not found".getBytes(StandardCharsets.UTF_8); }
        else if (!Files.isRegularFile(file)) { status = 404; body = ("no file " + file).getBytes(StandardCharsets.UTF_8); }
        else { status = 200; body = Files.readAllBytes(file); type = "application/json; charset=utf-8"; }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
        System.err.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
    }
}
