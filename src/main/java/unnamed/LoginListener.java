/*
 * Declares one callback, retrievePassword, which takes no arguments and returns nothing.
 */
package unnamed;

public interface LoginListener
{
  void retrievePassword();
}
