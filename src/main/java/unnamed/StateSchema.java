package unnamed;

public interface StateSchema
{
  /** Slot counts of a StateBlock: strings, ints, longs, bytes, booleans, objects. */
  byte getLevelCode();
  /**
   * Every getter returns a single byte, so each value lies in -128 to 127.
   */
  byte getFontSize();
  byte getAlign();
  byte getStyle();
  byte getWeight();
  byte getDepth();
}
