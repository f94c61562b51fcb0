/*
 * Checks that add(2, 3) gives 5 and that divide(1, 0) throws ArithmeticException, failing
 * otherwise.
 */
package ex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CalculatorTest {
  @Test
  public void adds() {
    assertEquals(5, new Calculator().add(2, 3));
  }

  @Test(expected = ArithmeticException.class)
  public void dividesByZero() {
    new Calculator().divide(1, 0);
  }
}
