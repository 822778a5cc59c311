/*
 * Supplies a text value along with whether that value is valid.
 */
package unnamed;

public interface TextSource
{
  boolean isValid();
  String getText();
}
