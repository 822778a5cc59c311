/*
 * Empty marker interface; it declares nothing an implementer must provide.
 */
package unnamed;

public interface ImageHost {}
