// Stand-in for the embedded RBAC test clusters: starts one metadata server per configured node, no Kafka broker.
package io.confluent.security.test.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kafka.server.KafkaBroker;

public class RbacClusters {
  public final Cluster metadataCluster = new Cluster();

  public RbacClusters(Config config) throws Exception {
    for (int i = 0; i < config.metadataServers; i++) {
      metadataCluster.brokers.add(new KafkaBroker(config.metadataBrokerConfig, config.tokenPublicKeyPath));
    }
  }

  public void shutdown() {
    metadataCluster.brokers.forEach(KafkaBroker::shutdown);
  }

  public static class Cluster {
    private final List<KafkaBroker> brokers = new ArrayList<>();

    public List<KafkaBroker> kafkaBrokers() {
      return brokers;
    }
  }

  public static class Config {
    public final Map<String, String> metadataBrokerConfig = new HashMap<>();
    public String brokerUser;
    public List<String> userNames;
    public boolean managedCluster;
    public String tokenPublicKeyPath;
    public int metadataServers = 1;

    public Config users(String brokerUser, List<String> userNames) {
      this.brokerUser = brokerUser;
      this.userNames = userNames;
      return this;
    }

    public Config overrideMetadataBrokerConfig(String name, String value) {
      metadataBrokerConfig.put(name, value);
      return this;
    }

    public Config withManagedCluster(boolean managedCluster) {
      this.managedCluster = managedCluster;
      return this;
    }

    public Config withTokenLogin(String publicKeyPath) {
      tokenPublicKeyPath = publicKeyPath;
      return this;
    }

    public Config addMetadataServer() {
      metadataServers++;
      return this;
    }
  }
}
