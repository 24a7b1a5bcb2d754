/*
 * Checks MdsTestUtil's port reservations and its Basic auth headers.
 */
package utils;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;

import org.testng.annotations.Test;

public class MdsTestUtilTest {
  @Test
  public void acquiredPortIsNotHandedOutAgainUntilReleased() {
    // Both requests start from 20400. The second gets a different port because the first is still
    // held, and after the first is released the third request gets that port back.
    String first = MdsTestUtil.acquirePort(20400);
    String second = MdsTestUtil.acquirePort(20400);
    assertNotEquals(first, second);
    MdsTestUtil.releasePort(Integer.parseInt(first));
    String third = MdsTestUtil.acquirePort(20400);
    MdsTestUtil.releasePort(Integer.parseInt(second));
    MdsTestUtil.releasePort(Integer.parseInt(third));
    assertEquals(third, first);
  }

  @Test
  public void basicAuthHeaderEncodesUserAndPassword() {
    // "a:b" in Base64 is YTpi; the one-argument form uses the user name as the password.
    assertEquals(MdsTestUtil.basicAuthHeader("a", "b"), "Basic YTpi");
    assertEquals(MdsTestUtil.basicAuthHeader("a"), MdsTestUtil.basicAuthHeader("a", "a"));
  }
}
