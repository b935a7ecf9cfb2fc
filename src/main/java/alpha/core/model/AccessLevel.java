package alpha.core.model;

/**
 * Access levels with their numeric values
 */
public enum AccessLevel {


  OFF(0), READ(1), RW(2);

  private final int value;

  AccessLevel(final int v) {
    value = v;
  }

  public int getValue() {
    return value;
  }
}
