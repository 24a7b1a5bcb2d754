// Stand-in for a Kafka broker: no broker runs, only the metadata server that it would host.
package kafka.server;

import io.confluent.http.server.KafkaHttpServerImpl;
import java.util.Map;
import java.util.Optional;

public class KafkaBroker {
  private final KafkaHttpServerImpl httpServer;

  public KafkaBroker(Map<String, String> config, String tokenPublicKeyPath) throws Exception {
    httpServer = new KafkaHttpServerImpl(config, tokenPublicKeyPath);
    httpServer.start();
  }

  public Optional<KafkaHttpServerImpl> httpServer() {
    return Optional.of(httpServer);
  }

  public void shutdown() {
    httpServer.stop();
  }
}
