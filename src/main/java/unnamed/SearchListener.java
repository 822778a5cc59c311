package unnamed;

/**
 * Asks the user for the text a list screen filters by.
 */
public interface SearchListener
{
  /**
   * Asks the user for the filter text of a list screen.
   */
  void startSearch();
}
