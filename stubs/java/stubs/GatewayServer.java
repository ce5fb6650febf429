/* Stand-in for the update server (update1.example, update2.example) and the SMS gateway it names,
 * servers that can't be had here: com.sun.net.httpserver on 127.0.0.1:80, reached through stubs/hosts.
 * /update/update.py answers the gateway's address and the version on offer; /sms/send.py takes the
 * app's send and command requests for the account it was given. */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GatewayServer {
    private static HttpServer server;

    // the server's own settings; a caller may change them
    public static String account = "13800000000";
    public static String password = "secret";
    public static int version = 11;
    public static int force = 0;
    /** Host names that answer 503, as a failing update server does. */
    public static final Set<String> down = new HashSet<String>();
    public static final Set<String> friends = new HashSet<String>();
    /** The messages the gateway accepted, as "receiver:text". */
    public static final List<String> accepted = new ArrayList<String>();

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/update/update.py", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            if (down.contains(host.replaceFirst(":.*", ""))) {
                answer(exchange, 503, "", "GB2312");
                return;
            }
            answer(exchange, 200, "<api>http://localhost/sms/send.py</api><system>android</system>"
                    + "<version>" + version + "</version><tag>2." + (version - 8) + "</tag>"
                    + "<date>2026-12-01</date><force>" + force + "</force><update>更快的发送</update>",
                    "GB2312");
        });
        server.createContext("/sms/send.py", exchange -> {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean known = account.equals(query.get("src")) && password.equals(query.get("pwd"));
            String[] receivers = query.getOrDefault("dest", "").split(",");
            StringBuilder codes = new StringBuilder();
            if (query.containsKey("cmd")) {
                if (known && "1".equals(query.get("cmd"))) {
                    for (String receiver : receivers) {
                        friends.add(receiver);
                    }
                }
                codes.append(known ? 0 : 7);
            } else {
                for (String receiver : receivers) {
                    int code = !known ? 7 : !receiver.matches("\\d{11}") ? 4 : !friends.contains(receiver) ? 8 : 0;
                    if (code == 0) {
                        accepted.add(receiver + ":" + query.get("msg"));
                    }
                    codes.append(codes.length() == 0 ? "" : ",").append(code);
                }
            }
            answer(exchange, 200, "orzsms:" + codes, "UTF-8");
        });
        server.start();
    }

    /** The query's parameters, each value URL-decoded as GBK, as the app encodes the message. */
    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), Charset.forName("GBK")));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String body, String charset)
            throws IOException {
        byte[] bytes = body.getBytes(charset);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
