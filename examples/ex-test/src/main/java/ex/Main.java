package ex;

/** Prints the CI settings that reach the application. */
public class Main {
  public static void main(String[] args) {
    System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("gw.cfa.")).sorted()
        .forEach(n -> System.out.println(n + "=" + System.getProperty(n)));
    System.out.println("sum=" + new Calculator().add(2, 3));
  }
}
