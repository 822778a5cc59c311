/*
 * Holds typed value slots (strings, ints, longs, bytes, booleans, objects), sized by a
 * StateSchema, with one bit mask per type that records which slots were set. Each setter stores
 * its value and sets bit i of the matching mask. copyFrom replaces this block's values and masks
 * with the source's. mergeFrom takes only the slots whose bits are set in the source and ORs those
 * bits into this block's masks. Both expect the source's arrays to be at least as long as this
 * block's.
 */
package unnamed;

public final class StateBlock
{
  public String[] strings;
  public int[] ints;
  public long[] longs;
  public byte[] bytes;
  public boolean[] bools;
  public Object[] objects;
  public int stringMask;
  public int intMask;
  public int longMask;
  public int byteMask;
  public int boolMask;
  public int objectMask;
  /**
   * Each schema count sizes one array; a negative count throws NegativeArraySizeException.
   */
  public StateBlock(StateSchema descriptor)
  {
    strings = new String[descriptor.getLevelCode()];
    ints = new int[descriptor.getFontSize()];
    longs = new long[descriptor.getAlign()];
    bytes = new byte[descriptor.getStyle()];
    bools = new boolean[descriptor.getWeight()];
    objects = new Object[descriptor.getDepth()];
    clear();
  }
  private final void clear()
  {
    for (byte i = 0; i < strings.length; i++) strings[i] = null;
    for (byte i = 0; i < ints.length; i++) ints[i] = 0;
    for (byte i = 0; i < longs.length; i++) longs[i] = 0;
    for (byte i = 0; i < bytes.length; i++) bytes[i] = 0;
    for (byte i = 0; i < bools.length; i++) bools[i] = false;
    boolMask = byteMask = longMask = intMask = stringMask = 0;
  }
  public final void copyFrom(StateBlock source)
  {
    for (byte i = 0; i < strings.length; i++) strings[i] = source.strings[i];
    for (byte i = 0; i < ints.length; i++) ints[i] = source.ints[i];
    for (byte i = 0; i < longs.length; i++) longs[i] = source.longs[i];
    for (byte i = 0; i < bytes.length; i++) bytes[i] = source.bytes[i];
    for (byte i = 0; i < bools.length; i++) bools[i] = source.bools[i];
    boolMask = source.boolMask;
    byteMask = source.byteMask;
    longMask = source.longMask;
    intMask = source.intMask;
    stringMask = source.stringMask;
  }
  public final void mergeFrom(StateBlock source)
  {
    // Example: with source.intMask = 8 (only setInt(3, ...) was called), only ints[3] is
    // overwritten, and the other ints keep their values.
    for (byte i = 0; i < strings.length; i++) { if ((source.stringMask & (1 << i)) != 0 ) strings[i] = source.strings[i]; }
    for (byte i = 0; i < ints.length; i++) { if ((source.intMask & (1 << i))    != 0) ints[i] = source.ints[i]; }
    for (byte i = 0; i < longs.length; i++) { if ((source.longMask & (1 << i))   != 0) longs[i] = source.longs[i]; }
    for (byte i = 0; i < bytes.length; i++) { if ((source.byteMask & (1 << i))   != 0) bytes[i] = source.bytes[i]; }
    for (byte i = 0; i < bools.length; i++) { if ((source.boolMask & (1 << i))   != 0) bools[i] = source.bools[i]; }
    stringMask |= source.stringMask;
    intMask |= source.intMask;
    longMask |= source.longMask;
    byteMask |= source.byteMask;
    boolMask |= source.boolMask;
  }
  public final String getString(byte i) { return StringUtil.nonNull(strings[i]); }
  /**
   * Java takes the shift count modulo 32, so a slot index of 32 or more would reuse a bit of slots
   * 0 to 31; the byte counts from the schema allow up to 127 slots.
   */
  public final void setString(byte i, String v) { strings[i] = StringUtil.nonNull(v); stringMask |= (1 << i); }
  public final int getInt(byte i) { return ints[i]; }
  public final void setInt(byte i, int v) { ints[i] = v; intMask |= (1 << i); }
  /**
   * Only ints have a presence test. Because clear runs only in the constructor, a set bit means
   * setInt, copyFrom or mergeFrom marked the slot.
   */
  public final boolean hasInt(byte i) { if ((intMask & (1 << i)) != 0) return true; return false; }
  public final long getLong(byte i) { return longs[i]; }
  public final void setLong(byte i, long v) { longs[i] = v; longMask |= (1 << i); }
  public final byte getByte(byte i) { return bytes[i]; }
  public final void setByte(byte i, byte v) { bytes[i] = v; byteMask |= (1 << i); }
  public final boolean getBoolean(byte i) { return bools[i]; }
  public final void setBoolean(byte i, boolean v) { bools[i] = v; boolMask |= (1 << i); }
  public final Object getObject(byte i) { return objects[i]; }
  public final void setObject(byte i, Object v) { objects[i] = v; objectMask |= (1 << i); }
}
