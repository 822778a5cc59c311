/*
 * Holds a name, a value and two codes; entries compare equal by name alone, and toString returns
 * the name for display.
 */
package unnamed;

public final class NamedEntry
{
  public String name;
  public int code;
  public String value;
  public int valueCode;
  public NamedEntry(String name, int code, String value, int valueCode)
  {
    this.name = name;
    this.code = code;
    this.value = value;
    this.valueCode = valueCode;
  }
  public final String toString()
  {
    return name;
  }
  public final boolean equals(Object o)
  {
    if (o instanceof NamedEntry) return StringUtil.equals(name, ((NamedEntry)o).name);
    return super.equals(o);
  }
}
