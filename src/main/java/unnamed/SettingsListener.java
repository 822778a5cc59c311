/*
 * Settings screen with four choice lists. Each change goes by item key to Settings, or for image
 * quality to the registered web interface, and then the current screen is refreshed.
 */
package unnamed;

public final class SettingsListener extends BaseScreen {

    /**
     * Built eagerly when the class loads, so one screen exists for the app's lifetime.
     */
    public static SettingsListener instance = new SettingsListener();

    private SettingsListener() {
        super(Strings.get("Settings"), null, false);
        addItem(new ChoiceList(this, "$:CLOCK", "Clock", new String[] { "24-hour", "12-hour" }, Settings.getInt("CLOCK", 0)));
        addItem(new ChoiceList(this, "$:VOLUME", "Volume", new String[] { "Off", "On" }, Settings.getInt("VOLUME", 1)));
        addItem(new ChoiceList(this, "$:FONT_SIZE", "Font Size", new String[] { "Small", "Medium", "Large" }, Settings.getInt("FONT_SIZE", 1)));
        // Image quality always starts at index 1 instead of a stored setting.
        addItem(new ChoiceList(this, "$:IMAGE_QUALITY", "Image Quality", new String[] { "Low", "Medium", "High" }, 1));
        setSelectedIndex(0);
    }

    public final void onItemChanged(BaseItem item) {
        if (item instanceof ChoiceList) {
            // Keys are matched by reference, which works when getKey returns the same interned
            // literal passed in the constructor.
            if (item.getKey() == "$:CLOCK") {
                Settings.applyClock((ChoiceList) item);
            } else if (item.getKey() == "$:VOLUME") {
                Settings.applyVolume((ChoiceList) item);
            } else if (item.getKey() == "$:FONT_SIZE") {
                Settings.applyFontSize((ChoiceList) item);
            } else if (item.getKey() == "$:IMAGE_QUALITY") {
                SelectionHost host = (SelectionHost) ObjectRegistry.get("WebInterface");
                if (host != null) {
                    host.setList((ChoiceList) item);
                }
            } else {
                // Unknown keys return here without refreshing the current screen.
                return;
            }
            BaseScreen screen = BaseScreen.app.current;
            if (screen instanceof BaseScreen) {
                ((BaseScreen) screen).refresh();
            }
        }
    }
}
