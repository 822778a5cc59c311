/*
 * Declares a three-way comparison between two Sortable objects.
 */
package unnamed;

public interface Sortable
{
  int compareTo(Sortable other);
}
