package unnamed;

import java.util.Hashtable;

/**
 * The app's modules by name.
 */
public final class ObjectRegistry {

    /**
     * Shared by the whole app. Hashtable rejects a null name or module.
     */
    private static final Hashtable modules = new Hashtable();

    /** Replaces any module of the same name. */
    public static void register(ModuleListener module) {
        modules.put(module.getName(), module);
    }

    /** The module, or null when the app has none of that name. */
    public static Object get(String name) {
        return modules.get(name);
    }
}
