/*
 * Single callback for chosen texts; RichText.choose passes it a one-element vector of RichText.
 */
package unnamed;

public interface PhraseTarget
{
  void onSelected(java.util.Vector richTexts);
}
