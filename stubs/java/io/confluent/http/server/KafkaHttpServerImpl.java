// Stand-in for the broker's embedded metadata server: the roles endpoint behind the configured authentication.
package io.confluent.http.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import io.confluent.security.authorizer.utils.JsonMapper;
import io.confluent.security.rbac.RbacRoles;
import io.confluent.security.rbac.Role;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.keys.RsaKeyUtil;

public class KafkaHttpServerImpl {
  private final Map<String, String> config;
  private final JwtConsumer tokenConsumer;
  private final List<Role> roles;
  private final HttpServer server;
  private final CountDownLatch started = new CountDownLatch(1);

  public KafkaHttpServerImpl(Map<String, String> config, String tokenPublicKeyPath) throws Exception {
    this.config = config;
    tokenConsumer = tokenPublicKeyPath == null ? null : new JwtConsumerBuilder()
        .setVerificationKey(new RsaKeyUtil().fromPemEncoded(Files.readString(Paths.get(tokenPublicKeyPath))))
        .setSkipDefaultAudienceValidation()
        .build();
    try (InputStream in = RbacRoles.class.getClassLoader().getResourceAsStream("roles.json")) {
      roles = JsonMapper.objectMapper().readValue(in, RbacRoles.class).roles;
    }
    URI listener = URI.create(config.getOrDefault("confluent.metadata.server.listeners", "http://0.0.0.0:0"));
    server = HttpServer.create(new InetSocketAddress(listener.getHost(), listener.getPort()), 0);
    server.createContext("/security/", this::handle);
  }

  public void start() {
    server.start();
    started.countDown();
  }

  public void stop() {
    server.stop(0);
  }

  public void awaitStarted() throws InterruptedException {
    started.await();
  }

  public int getPrimaryPort() {
    return server.getAddress().getPort();
  }

  // Answers /security/{version}/roles and /security/{version}/roles/{name}.
  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
        exchange.sendResponseHeaders(401, -1);
        return;
      }
      String[] path = exchange.getRequestURI().getPath().split("/");
      Object body = null;
      if (path.length == 4 && path[3].equals("roles")) {
        String namespace = queryParam(exchange.getRequestURI().getRawQuery(), "namespace");
        body = roles.stream().filter(r -> namespace == null || namespace.equals(r.namespace))
            .collect(Collectors.toList());
      } else if (path.length == 5 && path[3].equals("roles")) {
        body = roles.stream().filter(r -> r.name.equals(path[4])).findFirst().orElse(null);
      }
      if (body == null) {
        exchange.sendResponseHeaders(404, -1);
        return;
      }
      byte[] json = JsonMapper.objectMapper().writeValueAsBytes(body);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, json.length);
      exchange.getResponseBody().write(json);
    }
  }

  private boolean authorized(String header) throws IOException {
    if ("NONE".equals(config.get("confluent.metadata.server.authentication.method"))) {
      return true;
    }
    if (header == null) {
      return false;
    }
    String userFile = config.get("confluent.metadata.server.user.store.file.path");
    if (header.startsWith("Basic ") && userFile != null) {
      String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
      return Files.readAllLines(Paths.get(userFile)).contains(credentials.replaceFirst(":", ": "));
    }
    if (header.startsWith("Bearer ") && tokenConsumer != null) {
      try {
        tokenConsumer.process(header.substring(7));
      } catch (InvalidJwtException e) {
        return false;
      }
    }
    return true;
  }

  private static String queryParam(String query, String name) {
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith(name + "=")) {
          return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        }
      }
    }
    return null;
  }
}
