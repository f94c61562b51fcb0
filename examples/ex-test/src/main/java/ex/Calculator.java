/*
 * Two int operations; divide truncates toward zero, so divide(7, 2) gives 3.
 */
package ex;

public class Calculator {
  public int add(int a, int b) {
    return a + b;
  }

  public int divide(int a, int b) {
    return a / b;
  }
}
