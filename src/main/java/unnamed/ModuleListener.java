package unnamed;

/**
 * ObjectRegistry keys modules by getName, so a second module with the same name replaces the
 * first.
 */
public interface ModuleListener
{
  /** Name the module is registered under. */
  String getName();
  /** True when the url was handled. */
  boolean handleUrl(String url);
}
