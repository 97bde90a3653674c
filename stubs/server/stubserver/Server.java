// Stand-in for the game's control server and the other servers that the client talks to (log, push, device-id,
// config and update servers): one small HTTP server on this machine that serves only the routes the code calls and
// computes its answers from the request and its data folder. Each route family registers in start().
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

public class Server {

    public static HttpServer start(int port, File data) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ControlRoutes.register(server, data);
        PushRoutes.register(server, data);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/ with data " + data);
    }
}
