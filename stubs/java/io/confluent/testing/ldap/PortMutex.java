// Replacement for the test harness's port reservations: hands out ports free in this JVM and on this machine.
package io.confluent.testing.ldap;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashSet;
import java.util.Set;

public class PortMutex {
  public static final PortMutex PORT_MUTEX = new PortMutex();

  private final Set<Integer> reserved = new HashSet<>();

  /** Port 0 comes back unreserved, so that the server binds any free port. */
  public synchronized int assignPort(int requestedPort) {
    if (requestedPort == 0) {
      return 0;
    }
    int port = requestedPort;
    while (reserved.contains(port) || !isFree(port)) {
      port++;
    }
    reserved.add(port);
    return port;
  }

  public synchronized void releasePort(int port) {
    reserved.remove(port);
  }

  private static boolean isFree(int port) {
    try (ServerSocket socket = new ServerSocket(port)) {
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
