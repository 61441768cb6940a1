/*
 * Stand-in for the game's forum server, which cannot be had: a small HTTP server on this machine
 * that answers the three requests the game sends, from the messages posted to it while it runs.
 *   c=getNotify            a notice counting the posts and naming the latest poster
 *   c=getMSG&type&rc&page  rc posts of page `page` (from 1) as "name|message|" pairs: type 0 the
 *                          newest first, type 1 (the digest) the oldest first
 *   c=sendMSG&uname&msg    stores the post and answers OK
 * Start it with: java -cp target/classes ForumServer [port], 8090 by default.
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ForumServer
{
    private final HttpServer server;
    private final List<String[]> posts = new ArrayList<String[]>();
    /** Every request as "host query", in arrival order. */
    final List<String> requests = new ArrayList<String>();

    public ForumServer(int port) throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException
    {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (query == null ? "" : query).split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String reply;
        synchronized (this)
        {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + " " + URLDecoder.decode(query == null ? "" : query, "UTF-8"));
            reply = answer(params);
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(reply.startsWith("unknown") ? 400 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String answer(Map<String, String> params)
    {
        String command = String.valueOf(params.get("c"));
        if (command.equals("getNotify"))
        {
            return posts.isEmpty() ? "No messages yet." : posts.size() + " messages, the latest from " + posts.get(posts.size() - 1)[0] + ".";
        }
        if (command.equals("sendMSG"))
        {
            posts.add(new String[] {params.get("uname"), params.get("msg")});
            return "OK";
        }
        if (command.equals("getMSG"))
        {
            int count = Integer.parseInt(params.get("rc"));
            int first = (Integer.parseInt(params.get("page")) - 1) * count;
            boolean digest = "1".equals(params.get("type"));
            StringBuilder page = new StringBuilder();
            for (int i = Math.max(first, 0); i < first + count && i < posts.size(); i++)
            {
                String[] post = posts.get(digest ? i : posts.size() - 1 - i);
                page.append(post[0]).append('|').append(post[1]).append('|');
            }
            return page.toString();
        }
        return "unknown request";
    }

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ForumServer(port);
        System.out.println("Forum stand-in on http://127.0.0.1:" + port + "/forum?");
    }
}
