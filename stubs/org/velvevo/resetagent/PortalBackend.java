// Stand-in for the Reset portal's backend, not the real one: its device-token endpoint on
// 127.0.0.1:443, keeping each body under its reset_agent_session.
package org.velvevo.resetagent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public final class PortalBackend {
  public static final Map<String, List<String>> REGISTRATIONS = new ConcurrentHashMap<>();
  private static final Pattern SESSION = Pattern.compile("(^|; *)reset_agent_session=([^;]+)");
  private static final Pattern TOKEN = Pattern.compile("\"token\" *: *\"[^\"]");
  public static volatile int requests;
  private static HttpsServer server;

  private PortalBackend() {}

  public static synchronized void start() throws Exception {
    if (server == null) {
      server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
      server.createContext("/backend/agent/device-tokens", PortalBackend::register);
      server.start();
    }
  }

  private static void register(HttpExchange exchange) throws IOException {
    requests++;
    String cookies = exchange.getRequestHeaders().getFirst("Cookie");
    Matcher session = SESSION.matcher(cookies == null ? "" : cookies);
    String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
    int status = !session.find() ? 401 : TOKEN.matcher(body).find() ? 201 : 400;
    if (status == 201) {
      REGISTRATIONS.computeIfAbsent(session.group(2), s -> new CopyOnWriteArrayList<>()).add(body);
    }
    exchange.sendResponseHeaders(status, -1);
    exchange.close();
  }
}
