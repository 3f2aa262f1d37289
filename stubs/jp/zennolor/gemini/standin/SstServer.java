/*
 * Stand-in for the SST service's server (outside, not in the tree), reached through the setting
 * gemini.host.sst-server.example (jp.lanlebex.config.DefaultSettings). It answers the three calls
 * of jp.co.zaltelio.sst: GET /sst/login gives a new {"userId": n}; POST /sst/list (the daily table
 * refresh) and POST /sst/get (one service) take the form body json=<JSON> and answer
 * {"items": [...], "date": "..."} from the service table this server holds: the whole table, or the
 * entry of the requested formatId and serviceId.
 */
package jp.zennolor.gemini.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SstServer {
  private final HttpServer server;
  private final AtomicLong nextUserId = new AtomicLong(1000);
  /** Items as JSON text by "formatId/serviceId". */
  private final Map<String, String> services = new ConcurrentHashMap<String, String>();

  private SstServer(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/sst/login", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        answer(exchange, "{\"userId\":" + nextUserId.incrementAndGet() + "}");
      }
    });
    server.createContext("/sst/list", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        read(exchange);
        answer(exchange, items(services.values()));
      }
    });
    server.createContext("/sst/get", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        String json = read(exchange);
        String item = services.get(number(json, "formatId") + "/" + number(json, "serviceId"));
        answer(exchange, items(item == null ? Collections.<String>emptyList() : Collections.singletonList(item)));
      }
    });
    server.start();
  }

  public static SstServer start(int port) throws IOException {
    return new SstServer(port);
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** Puts a web service (android mode 1, the payload query appended to its URL) in the table. */
  public void putService(int formatId, int serviceId, String name, String webToUrl, boolean active) {
    services.put(formatId + "/" + serviceId, "{\"formatId\":" + formatId + ",\"serviceId\":" + serviceId
        + ",\"serviceName\":\"" + name + "\",\"androidServiceMode\":1,\"webToUrl\":\"" + webToUrl
        + "\",\"webToQuery\":1,\"startDate\":\"2000-01-01 00:00:00\",\"endDate\":\"2099-12-31 11:59:59\""
        + ",\"active\":" + (active ? 1 : 0) + ",\"valid\":1,\"alwaysGetInfo\":1}");
  }

  private static String items(Iterable<String> items) {
    StringBuilder out = new StringBuilder("{\"items\":[");
    for (String item : items) {
      out.append(out.charAt(out.length() - 1) == '[' ? "" : ",").append(item);
    }
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return out.append("],\"date\":\"").append(format.format(new Date())).append("\"}").toString();
  }

  private static long number(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\":(\\d+)").matcher(json);
    return m.find() ? Long.parseLong(m.group(1)) : -1;
  }

  /** The request's JSON, from its json= form field. */
  private static String read(HttpExchange exchange) throws IOException {
    InputStream in = exchange.getRequestBody();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    for (int n; (n = in.read(buffer)) > 0;) {
      body.write(buffer, 0, n);
    }
    String form = body.toString("UTF-8");
    return URLDecoder.decode(form.startsWith("json=") ? form.substring(5) : form, "UTF-8");
  }

  private static void answer(HttpExchange exchange, String json) throws IOException {
    byte[] bytes = json.getBytes("UTF-8");
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    OutputStream out = exchange.getResponseBody();
    out.write(bytes);
    out.close();
  }
}
