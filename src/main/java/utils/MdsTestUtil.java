/*
 * Helpers for tests that reach the HTTP server embedded in a broker of an RbacClusters metadata
 * cluster: they hand out or reserve port numbers, build Basic authorization header values, and
 * find that server to wait for startup and read its bound port. Reservation goes through the
 * shared PortMutex, so a port taken with acquirePort is handed back with releasePort.
 * lookupActualMdsPort and awaitHttpServer both block in awaitStarted, so a caller gets a port only
 * after the server reports it has started.
 */
package utils;

import io.confluent.http.server.KafkaHttpServerImpl;
import io.confluent.security.test.utils.RbacClusters;
import io.confluent.testing.ldap.PortMutex;

import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

import kafka.server.KafkaBroker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MdsTestUtil {

    public static final String TEST_INFRA_LOGGER_NAME = "TEST_INFRA_LOGGER";
    public static String DEFAULT_HTTP_HOST = "http://0.0.0.0";
    public static String DEFAULT_HTTP_ADVERTISED_HOST = "http://localhost";

    /**
     * Shared by every caller in the JVM; incrementAndGet adds before returning, so the first call
     * yields 9010, the next 9011.
     */
    private static final AtomicInteger uniqueishMdsPortInt = new AtomicInteger(9009);

    // Hands out increasing port numbers so that test cases are unlikely to collide
    public static int getUniqueishMdsPort() {
        return uniqueishMdsPortInt.incrementAndGet();
    }

    public static String acquirePort(int requestedPort) {
        // The returned string comes from the mutex's assigned value, not from requestedPort, so
        // callers should use it.
        int assignedPort = PortMutex.PORT_MUTEX.assignPort(requestedPort);
        return Integer.toString(assignedPort);
    }

    public static void releasePort(int releasedPort) {
        PortMutex.PORT_MUTEX.releasePort(releasedPort);
    }

    public static int findUnusedPort() {
        return 0;
    }


    public static final Logger testInfraLogger = LoggerFactory.getLogger(TEST_INFRA_LOGGER_NAME);


    // Waits for the http server of the given broker to start and returns the port it is bound to
    public static int lookupActualMdsPort(RbacClusters rbacClusters) throws InterruptedException {
        return lookupActualMdsPort(rbacClusters, 0); // 0 is the default broker number
    }
    public static int lookupActualMdsPort(RbacClusters rbacClusters, int brokerNumber) throws InterruptedException {
        // awaitStarted blocks, and can throw InterruptedException, before getPrimaryPort is read,
        // so the port is not read while the server is still starting.
        KafkaHttpServerImpl httpServer = getHttpServer(rbacClusters, brokerNumber);
        httpServer.awaitStarted();
        int actualMdsPort = httpServer.getPrimaryPort();
        testInfraLogger.info("Actual MDS Port is " + actualMdsPort);
        return actualMdsPort;
    }

    public static String basicAuthHeader(String username, String password) {
        // Prep for basic auth
        String basicAuthStr = username + ":" + password;
        // Example: basicAuthHeader("alice") joins "alice:alice", which encodes to
        // "YWxpY2U6YWxpY2U=", giving "Basic YWxpY2U6YWxpY2U=".
        basicAuthStr = Base64.getEncoder().encodeToString(basicAuthStr.getBytes());
        return "Basic " + basicAuthStr;
    }

    public static String basicAuthHeader(String username) {
        return basicAuthHeader(username, username);
    }

    public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters) {
        return getHttpServer(rbacClusters, 0); // 0 is the default broker number
    }

    public static KafkaHttpServerImpl getHttpServer(RbacClusters rbacClusters, int brokerNumber) {
        // brokerNumber indexes kafkaBrokers() of the metadata cluster; the casts require that
        // entry to be a KafkaBroker whose server is a KafkaHttpServerImpl, else a
        // ClassCastException is thrown.
        return (KafkaHttpServerImpl) ((KafkaBroker) rbacClusters.metadataCluster.kafkaBrokers().get(brokerNumber))
                .httpServer().get();
    }


    public static void awaitHttpServer(RbacClusters rbacClusters) throws InterruptedException {
        // Waits only on broker 0.
        getHttpServer(rbacClusters).awaitStarted();
    }
}
