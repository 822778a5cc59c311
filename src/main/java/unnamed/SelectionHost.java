/*
 * Declares three callbacks: a panel update, a panel built from a url, and a choice list.
 */
package unnamed;

public interface SelectionHost
{
  void onUpdate(Object panel);
  Object createPanel(Object panel, String url);
  void setList(ChoiceList list);
}
