/*
 * Builds RbacClusters.Config objects for test clusters whose metadata broker is set up for one MDS
 * authentication mode: none, LDAP, a file-based user store, tokens, OAuth, OIDC or a multi-tenant
 * setup. Most factories fill a property map with super users, the MDS listener host and port, the
 * authentication method, the user store and any LDAP or token settings. They then create a Config,
 * copy the map into it through applyProperties, disable audit logging and pass false to
 * withManagedCluster. Token modes call createTokenPemFiles first; the key-pair path goes into the
 * broker properties and the public-key path goes to withTokenLogin. The OAuth variants build a
 * base config and then add overrideConfigsForOauth on top, and other helpers write user files and
 * mint JWS tokens.
 */
package utils;

import static utils.MdsTestUtil.DEFAULT_HTTP_ADVERTISED_HOST;
import static utils.MdsTestUtil.DEFAULT_HTTP_HOST;
import static utils.MdsTestUtil.acquirePort;

import io.confluent.kafka.server.plugins.auth.token.IdentityProviderService;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.tokenapi.jwt.JwtProvider;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.LogManager;

import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.jose4j.lang.JoseException;
import org.slf4j.bridge.SLF4JBridgeHandler;

/**
 * Tool for generating testing kafka configs for use with rbac clusters.
 *
 * Each factory method builds an {@link RbacClusters.Config} whose metadata broker is configured
 * for a particular MDS authentication setup (none, LDAP, file-based hash login, tokens, OAuth, OIDC).
 */
public class KafkaConfigTool {
  static {
    // Resetting java.util.logging removes the root logger's default handlers, so that after the
    // bridge is installed records reach SLF4J only and are not also printed by the default console
    // handler.
    LogManager.getLogManager().reset();
    SLF4JBridgeHandler.install();
  }


  /**
   * Uses "mds" as the broker user.
   */
  public static RbacClusters.Config noAuth() {
    return noAuth("mds");
  }

  /**
   * super.users names both the broker user and ANONYMOUS, so "mds" gives
   * "User:mds;User:ANONYMOUS". This is needed because the authentication method is NONE.
   */
  public static RbacClusters.Config noAuth(final String brokerUser) {
    final Map<String, String> props = new HashMap<>();

    props.put("super.users", "User:" + brokerUser + ";User:ANONYMOUS");

    // The port string from acquirePort for the base 8090 is used for both the bind and the
    // advertised MDS listener, so the advertised address always points at the port that is bound.
    String portToUse = acquirePort(8090);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);
    // Sets a replication factor of 1 for the event-logger exporter topic. Audit logging is still
    // switched off a few lines later by turnOffAuditLogs.
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");
    props.put("confluent.metadata.server.authentication.method", "NONE");

    final RbacClusters.Config config = new RbacClusters.Config().users("mds", Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withManagedCluster(false);

    return config;
  }

  public static RbacClusters.Config justOAuth(
      final String brokerUser,
      final int kafkaListenerPortBase,
      final IdentityProviderService idp) {
    final Map<String, String> props = new HashMap<>();

    props.put("super.users", "User:ANONYMOUS;User:" + brokerUser);

    String portToUse = acquirePort(8090);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    if (kafkaListenerPortBase != -1) {
      props.put(
          "listeners",
          String.format(
              "EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
              kafkaListenerPortBase,
              kafkaListenerPortBase + 1)
      );
    }

    // MDS expects bearer tokens, and ANONYMOUS is a super user here as it is in noAuth.
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.authorizer.access.rule.providers", "CONFLUENT");
    props.put("confluent.metadata.server.user.store", "OAUTH");

    // Fresh PEM files are created on every call. The key-pair path is the one generateToken takes
    // as "token.key.path", and the public-key path is handed to withTokenLogin below.
    final TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    // Prints both paths so that someone running a test can find the generated key files.
    System.out.println("Public keys are at: " + pemFiles.tokenPublicKey);
    System.out.println("Private key are at: " + pemFiles.tokenKeyPair);

    final RbacClusters.Config config = new RbacClusters.Config().users(brokerUser,
        Collections.emptyList());

    // The OAuth keys are written before applyProperties runs. Their key names differ from every
    // key in props, so the order of the two calls does not change the result.
    overrideConfigsForOauth(idp, config);

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);

    config.withManagedCluster(false);

    return config;
  }


  /**
   * Uses an empty user list and MDS port base 8090.
   */
  public static RbacClusters.Config justLDAPv1(
      final int ldapPort,
      final String brokerUser) {
    return justLDAPv1(ldapPort, brokerUser, Collections.emptyList());
  }

  /**
   * Uses an empty user list with the given MDS port base.
   */
  public static RbacClusters.Config justLDAPv1(
      int ldapPort,
      int mdsPort,
      String brokerUser) {
    return justLDAP(ldapPort, mdsPort, brokerUser, Collections.emptyList());
  }

  /**
   * Uses MDS port base 8090 with the given user names.
   */
  public static RbacClusters.Config justLDAPv1(
      final int ldapPort,
      final String brokerUser,
      final List<String> userNames) {
    return justLDAP(ldapPort, 8090, brokerUser, userNames);
  }

  public static RbacClusters.Config justLDAPv1(final int ldapPort, int mdsPort, String brokerUser, final List<String> userNames) {
    return justLDAP(ldapPort, mdsPort, brokerUser, userNames);
  }

  private static RbacClusters.Config justLDAP(
      final int ldapPort, int mdsPort, final String brokerUser, final List<String> userNames) {

    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = acquirePort(mdsPort);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BASIC");

    props.put("ldap.java.naming.provider.url", "ldap://localhost:" + ldapPort + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    // Of all the factories, only this LDAP path passes extra user names to Config.users; every
    // other factory passes an empty list.
    final RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, userNames);

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withManagedCluster(false);

    return config;
  }

  /**
   * Uses MDS port base 8090 and no extra users.
   */
  public static RbacClusters.Config justHash(final String brokerUser) {
    return justHash(8090, brokerUser, Collections.emptyList());
  }

  /**
   * The varargs are wrapped with Arrays.asList, and justHash copies them before it adds the broker
   * user.
   */
  public static RbacClusters.Config justHash(
      final String brokerUser,
      final String... otherUsers) {
    return justHash(8090, brokerUser, Arrays.asList(otherUsers));
  }

  public static RbacClusters.Config justHash(
      final String brokerUser,
      final List<String> otherUsers) {

    return justHash(8090, brokerUser, otherUsers);
  }

  /**
   * Uses BASIC authentication with a FILE user store whose file lists every user in otherUsers
   * plus the broker user.
   */
  public static RbacClusters.Config justHash(int mdsPortBase,
                                             String brokerUser,
                                             List<String> otherUsers) {

    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = acquirePort(mdsPortBase);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BASIC");
    props.put("confluent.metadata.server.user.store", "FILE");
    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    // The list is copied into a new ArrayList before brokerUser is appended. The list from
    // Arrays.asList is fixed-size and Collections.emptyList is immutable, so calling add on either
    // one would throw UnsupportedOperationException. The copy also leaves the caller's list
    // unchanged.
    final List<String> users = new ArrayList<>(otherUsers);
    users.add(brokerUser);

    // With otherUsers ["alice"] and broker "kafka", the file holds "alice: alice" and "kafka:
    // kafka".
    final File hashPropsFile = createHashLoginPropFile(users);

    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    final RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withManagedCluster(false);

    return config;
  }

  /**
   * Uses 8389 as the LDAP port and leaves the Kafka listeners unset.
   */
  public static RbacClusters.Config ldapWithTokens(final String brokerUser) {
    return ldapWithTokens(8389, brokerUser);
  }

  /**
   * Differs from ldapWithTokens in several ways: no MDS listener port is chosen, a
   * "confluent.license" value is set, audit logs and the managed flag are left untouched, and
   * addMetadataServer is called after token login is configured.
   */
  public static RbacClusters.Config ldapWithTokensTwoNodes(final int ldapPort, final String brokerUser) {
    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);
    props.put("confluent.license", "test");

    props.put("confluent.metadata.server.authentication.method", "BEARER");

    props.put("ldap.java.naming.provider.url", "ldap://localhost:"
                                               + ldapPort
                                               + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    final TokenPemFiles
        pemFiles =
        createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    final RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    config.withTokenLogin(pemFiles.tokenPublicKey);
    config.addMetadataServer();

    return config;
  }

  /**
   * Passes -1, which leaves the broker "listeners" property unset.
   */
  public static RbacClusters.Config ldapWithTokens(final int ldapPort, final String brokerUser) {
    return ldapWithTokens(ldapPort, brokerUser, -1);
  }

  /**
   * Uses LDAP as the identity source with BEARER token authentication on MDS. It generates new PEM
   * files for each call, and optional EXTERNAL/INTERNAL listeners sit on kafkaListenerPortBase and
   * the port after it.
   */
  public static RbacClusters.Config ldapWithTokens(
      final int ldapPort, final String brokerUser, final int kafkaListenerPortBase) {
    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = acquirePort(8090);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BEARER");

    props.put("ldap.java.naming.provider.url", "ldap://localhost:"
                                               + ldapPort
                                               + "/dc=example,dc=com");
    props.put("ldap.refresh.interval.ms", "50");
    props.put("ldap.java.naming.security.principal", "uid=admin,ou=system");
    props.put("ldap.java.naming.security.credentials", "secret");
    props.put("ldap.java.naming.security.authentication", "simple");

    props.put("ldap.group.name.attribute", "cn");
    props.put("ldap.group.member.attribute.pattern", "uid=(.*),ou=users,dc=example,dc=com");
    final TokenPemFiles
        pemFiles =
        createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    props.put("confluent.security.event.logger.exporter.kafka.topic.replicas", "1");

    if (kafkaListenerPortBase != -1) {
      props.put(
          "listeners",
          String.format(
              "EXTERNAL://localhost:%d,INTERNAL://localhost:%d",
              kafkaListenerPortBase,
              kafkaListenerPortBase + 1)
      );
    }

    final RbacClusters.Config config = new RbacClusters.Config().users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);

    config.withManagedCluster(false);

    return config;
  }

  /**
   * Builds the LDAP token config, adds the OAuth broker and MDS settings, and then sets the MDS
   * user store to LDAP_WITH_OAUTH. ldapWithTokens does not set a user store key itself.
   */
  public static RbacClusters.Config ldapWithOauth(
      final int ldapPort,
      final String brokerUser,
      final int kafkaListenerPortBase,
      final IdentityProviderService idpService) {

    final RbacClusters.Config config = ldapWithTokens(ldapPort, brokerUser,
        kafkaListenerPortBase);

    overrideConfigsForOauth(idpService, config);

    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store", "LDAP_WITH_OAUTH");

    return config;
  }

  /**
   * Works like ldapWithOauth but starts from the two-node LDAP token config.
   */
  public static RbacClusters.Config ldapWithOAuthTwoNodes(
      final int ldapPort,
      final String brokerUser,
      final IdentityProviderService idpService) {

    final RbacClusters.Config config = ldapWithTokensTwoNodes(ldapPort, brokerUser);

    overrideConfigsForOauth(idpService, config);

    config.overrideMetadataBrokerConfig("confluent.metadata.server.user.store", "LDAP_WITH_OAUTH");

    return config;
  }

  /**
   * Configures two sides from the same identity provider. The EXTERNAL listener accepts
   * OAUTHBEARER SASL, validates tokens against the provider's JWKS endpoint, expects the "account"
   * audience and reads groups from the "groups" claim. MDS checks bearer tokens against the same
   * JWKS endpoint and the provider's issuer, accepts any of three comma-separated audiences, and
   * takes the subject from "sub" and groups from "groups".
   */
  private static void overrideConfigsForOauth(IdentityProviderService idpService,
      RbacClusters.Config config) {
    String jaasConfig =
        "org.apache.kafka.common.security.oauthbearer.OAuthBearerLoginModule required;";
    config.overrideMetadataBrokerConfig(
        "listener.name.external.sasl.enabled.mechanisms",
        "OAUTHBEARER");
    config.overrideMetadataBrokerConfig(
        "listener.name.external.oauthbearer.sasl.jaas.config",
        jaasConfig);
    config.overrideMetadataBrokerConfig(
        "listener.name.external.oauthbearer.sasl.server.callback.handler.class",
        "org.apache.kafka.common.security.oauthbearer.secured.OAuthBearerValidatorCallbackHandler");
    config.overrideMetadataBrokerConfig(
        "sasl.oauthbearer.jwks.endpoint.url",
        idpService.getJwksEndpoint());

    // The OAuth-aware principal builder is set only on the EXTERNAL listener, so INTERNAL keeps
    // whatever builder the broker uses by default.
    config.overrideMetadataBrokerConfig(
        "listener.name.external.principal.builder.class",
        "io.confluent.kafka.security.authenticator.OAuthKafkaPrincipalBuilder");

    config.overrideMetadataBrokerConfig(
        "oauth.groups.claim.name",
        "groups");
    config.overrideMetadataBrokerConfig(
        "sasl.oauthbearer.expected.audience",
        "account");

    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.oauthbearer.jwks.endpoint.url",
        idpService.getJwksEndpoint());
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.oauthbearer.expected.issuer",
        idpService.getIssuer());
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.oauthbearer.expected.audience",
        "api://default,account,Confluent");
    config.overrideMetadataBrokerConfig("confluent.metadata.server.oauthbearer.sub.claim.name", "sub");
    config.overrideMetadataBrokerConfig(
        "confluent.metadata.server.oauthbearer.groups.claim.name",
        "groups");
  }

  /**
   * Uses MDS port base 8090.
   */
  public static RbacClusters.Config hashWithTokens(
      final String brokerUser,
      final List<String> users) {
    return hashWithTokens(brokerUser, users, 8090);
  }

  /**
   * Unlike justHash, the broker user is not appended, so the user file holds exactly the given
   * users. It combines a FILE user store with BEARER tokens signed by a fresh key pair.
   */
  public static RbacClusters.Config hashWithTokens(
      final String brokerUser,
      final List<String> users,
      final int mdsPortBase) {
    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = acquirePort(mdsPortBase);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");

    final File hashPropsFile = createHashLoginPropFile(users);

    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    final TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);

    final RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);

    config.withManagedCluster(false);

    return config;
  }

  /**
   * Uses MDS port base 8090.
   */
  public static RbacClusters.Config hashWithOauth(
      final String brokerUser,
      final List<String> users,
      final IdentityProviderService idpService) {
    return hashWithOauth(brokerUser, users, 8090, idpService);
  }


  /**
   * Applies OAuth settings on top of the hash-with-tokens config and leaves the FILE user store in
   * place.
   */
  public static RbacClusters.Config hashWithOauth(
      final String brokerUser,
      final List<String> users,
      final int mdsPortBase,
      final IdentityProviderService idpService) {

    final RbacClusters.Config config = hashWithTokens(brokerUser, users, mdsPortBase);

    overrideConfigsForOauth(idpService, config);

    return config;
  }

  //////////// OIDC cluster config methods //////////////////////

  public static RbacClusters.Config hashWithTokensAndOidc(String brokerUser, List<String> users,
                                                          Map<String, String> idpConfigs) {
    // Builds the same FILE and BEARER setup as hashWithTokens on port base 8090 and turns on OIDC
    // single sign-on.
    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:" + brokerUser);

    String portToUse = acquirePort(8090);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);

    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.user.store", "FILE");

    final File hashPropsFile = createHashLoginPropFile(users);

    props.put("confluent.metadata.server.user.store.file.path", hashPropsFile.getPath());

    final TokenPemFiles pemFiles = createTokenPemFiles();
    props.put("confluent.metadata.server.token.key.path", pemFiles.tokenKeyPair);
    props.put("confluent.metadata.server.sso.mode", "oidc");

    // idpConfigs are merged last, so any key they share with props replaces the value set above.
    // For example, a "confluent.metadata.server.sso.mode" entry in idpConfigs would replace
    // "oidc".
    props.putAll(idpConfigs);

    final RbacClusters.Config config = new RbacClusters.Config()
            .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withTokenLogin(pemFiles.tokenPublicKey);

    config.withManagedCluster(false);

    return config;
  }

//////////// end  OIDC cluster config methods //////////////////////



  public static RbacClusters.Config actualCloudConfig(
      final String brokerUser,
      final int mdsPortBase,
      final String publicKeyPath) {
    // Configures MDS with the multi-tenant authorizer and both MULTI_TENANT and CONFLUENT rule
    // providers, user store NONE and the CP API flavor. Tokens are verified with the caller's PEM
    // public key and the issuer "Confluent". No key pair is generated, and the same public key
    // path is also passed to withTokenLogin.
    final Map<String, String> props = new HashMap<>();
    props.put("super.users", "User:ANONYMOUS;User:" + brokerUser);

    String portToUse = acquirePort(mdsPortBase);
    props.put("confluent.metadata.server.listeners", DEFAULT_HTTP_HOST + ":" + portToUse);
    props.put(
        "confluent.metadata.server.advertised.listeners",
        DEFAULT_HTTP_ADVERTISED_HOST + ":" + portToUse);


    props.put("authorizer.class.name", "io.confluent.kafka.multitenant.authorizer.MultiTenantAuthorizer");
    props.put("confluent.authorizer.access.rule.providers", "MULTI_TENANT,CONFLUENT");
    props.put("confluent.metadata.server.authentication.method", "BEARER");
    props.put("confluent.metadata.server.api.flavor", "CP");
    props.put("confluent.metadata.server.user.store", "NONE");

    props.put("confluent.metadata.server.issuer", "Confluent");
    props.put("confluent.metadata.server.jwksLocation", publicKeyPath);
    props.put("confluent.metadata.server.verificationKeyResolver", "pemFile");

    final RbacClusters.Config config = new RbacClusters.Config()
        .users(brokerUser, Collections.emptyList());

    applyProperties(props, config);

    turnOffAuditLogs(config);

    config.withTokenLogin(publicKeyPath);

    config.withManagedCluster(false);

    return config;
  }


  /**
   * Every entry becomes a metadata broker override. HashMap iteration order is unspecified, but
   * the map's keys are unique, so the order cannot change which value is written for a key.
   */
  private static void applyProperties(final Map<String, String> props, final RbacClusters.Config config) {
    for (Map.Entry<String, String> entry : props.entrySet()) {
      config.overrideMetadataBrokerConfig(entry.getKey(), entry.getValue());
    }
  }


  /**
   * Creates a new temp file that is deleted when the JVM exits. It writes one "name: name" line
   * per user, in list order, so a duplicate name is written twice and an empty list leaves the
   * file empty. Closing the PrintStream also closes the underlying stream. An IOException is
   * rethrown unchecked.
   */
  public static File createHashLoginPropFile(final List<String> users) {
    try {
      final File propFile = File.createTempFile("intTest-hashLoginService-", ".properties");
      propFile.deleteOnExit();

      OutputStream os = Files.newOutputStream(propFile.toPath(),
          StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

      // each user's password is the user name itself
      final PrintStream printStream = new PrintStream(os);
      for (String user : users) {
        printStream.println(user + ": " + user);
      }
      printStream.close();

      return propFile;
    } catch (IOException e) {
      throw new RuntimeException("Failed to create HashLogin property file", e);
    }
  }

  /**
   * Turns off both security event logging and telemetry events on the metadata broker.
   */
  public static void minimizeBackgroundServices(RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
    config.overrideMetadataBrokerConfig("confluent.telemetry.events.enable", "false");
  }

  /**
   * Holds the paths of the two PEM files made by createTokenPemFiles. Factories give tokenKeyPair
   * to the broker and to generateToken, and give tokenPublicKey to withTokenLogin.
   */
  public static class TokenPemFiles {
    public final String tokenKeyPair;
    public final String tokenPublicKey;

    public TokenPemFiles(final String tokenKeyPair, final String tokenPublicKey) {
      this.tokenPublicKey = tokenPublicKey;
      this.tokenKeyPair = tokenKeyPair;
    }
  }

  /**
   * Creates two empty temp files that are deleted when the JVM exits, then passes the key-pair
   * path first and the public path second to JwtTestHelper.writeKeys. An IOException is rethrown
   * as a Kafka ConfigException.
   */
  public static TokenPemFiles createTokenPemFiles() {
    try {
      final File publicPem = File.createTempFile("integTest-token-public", ".pem");
      publicPem.deleteOnExit();

      final File keyPairPem = File.createTempFile("integTest-token-keypair", ".pem");
      keyPairPem.deleteOnExit();

      JwtTestHelper.writeKeys(keyPairPem.toPath(), publicPem.toPath());

      return new TokenPemFiles(keyPairPem.getPath(), publicPem.getPath());
    } catch (IOException  e) {
      throw new ConfigException("Failed to generate required pem file", e);
    }
  }


  /**
   * Configures a JwtProvider with only the key-pair path, then signs a token for a User principal
   * with an empty string array as the second argument.
   */
  public static String generateToken(final String keyPairPath, final String principal)
      throws JoseException {
    final JwtProvider provider = new JwtProvider();
    provider.configure(Collections.singletonMap("token.key.path", keyPairPath));
    return provider
        .newJwsToken(new KafkaPrincipal("User", principal), new String[0]);
  }

  /**
   * Works like the two-argument generateToken but also sets "token.issuer". That issuer is the one
   * actualCloudConfig sets as "confluent.metadata.server.issuer" ("Confluent").
   */
  public static String generateToken(final String keyPairPath, final String principal, final String issuer)
      throws JoseException {
    final JwtProvider provider = new JwtProvider();
    // The double-brace initializer creates an anonymous HashMap subclass that is filled in its
    // instance initializer.
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};

    provider.configure(props);
    return provider
            .newJwsToken(new KafkaPrincipal("User", principal), new String[0]);
  }

  /**
   * Passes orgResourceId and the audience varargs to newJwsToken. If no audience is given, an
   * empty array is passed.
   */
  public static String generateTokenWithOrgResourceId(final String keyPairPath, final String principal, final String issuer, String orgResourceId, String... audience)
          throws JoseException {
    final JwtProvider provider = new JwtProvider();
    Map<String, String> props = new HashMap<String, String>() {{
      put("token.key.path", keyPairPath);
      put("token.issuer", issuer);
    }};

    provider.configure(props);
    return provider
            .newJwsToken(orgResourceId, new KafkaPrincipal("User", principal), audience);
  }


  /**
   * Writes only the enable flag, and every factory except ldapWithTokensTwoNodes calls this, so a
   * test that needs audit logs must call turnOnAuditLogs after the factory returns.
   */
  public static void turnOffAuditLogs(final RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "false");
  }

  /**
   * Enables event logging and shortens the Kafka exporter's delivery timeout to 1000 ms and
   * request timeout to 500 ms.
   */
  public static void turnOnAuditLogs(final RbacClusters.Config config) {
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.enable", "true");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.delivery.timeout.ms", "1000");
    config.overrideMetadataBrokerConfig("confluent.security.event.logger.exporter.kafka.request.timeout.ms", "500");
  }

}
