/*
 * Accepts key and value pairs; StubDisplay implements it by ignoring them.
 */
package unnamed;

public interface AttributeSink
{
  void setAttribute(String key, Object value);
}
