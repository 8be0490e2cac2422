// Stand-in for the two servers the app calls and that can't be had here: the country lookup
// (https://ipinfo.io/json/) and the config storage (https://storage.example/appconfig.txt).
// An HTTPS server on 127.0.0.1:443 (root only); the JVM's hosts file (stubs/hosts) points both names
// here. /json/ answers {"country": X}, X looked up from the caller's address in stubs/addresses.txt;
// /appconfig.txt serves the given config file as it is, 404 when there is none. The key is the
// trust store that the build makes with keytool (javax.net.ssl.trustStore).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  public static HttpsServer start(Path config) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      keys.load(in, password);
    }
    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keyManagers.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/json/", exchange -> {
      String caller = exchange.getRemoteAddress().getAddress().getHostAddress();
      String body = "{}";
      for (String line : Files.readAllLines(Path.of("stubs/addresses.txt"))) {
        String[] entry = line.trim().split("\\s+");
        if (entry.length == 2 && entry[0].equals(caller)) {
          body = "{\"country\": \"" + entry[1] + "\"}";
        }
      }
      reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    });
    server.createContext("/appconfig.txt", exchange -> {
      if (Files.exists(config)) {
        reply(exchange, 200, Files.readAllBytes(config));
      } else {
        reply(exchange, 404, new byte[0]);
      }
    });
    server.start();
    return server;
  }

  private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
