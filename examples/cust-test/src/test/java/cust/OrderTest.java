/*
 * Checks that the system property order.color arrives as "blue" and that IntStream sums 3 and 4 to
 * 7.
 */
package cust;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OrderTest {
  @Test
  public void receivesPassThroughProperties() {
    assertEquals("blue", System.getProperty("order.color"));
  }

  @Test
  public void totals() {
    assertEquals(7, java.util.stream.IntStream.of(3, 4).sum());
  }
}
