package ex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A suite that fails on purpose. */
public class BrokenTest {
  @Test
  public void addsWrongly() {
    assertEquals(6, new Calculator().add(2, 3));
  }
}
