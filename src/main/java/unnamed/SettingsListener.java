package unnamed;

public final class SettingsListener extends BaseScreen {

    public static SettingsListener instance = new SettingsListener();

    public final void onItemChanged(BaseItem item) {
        if (item instanceof ChoiceList) {
            // Keys are compared by reference, so this only works when item keys are these same
            // interned literals.
            if (item.getKey() == "$:CLOCK") {
                Settings.applyClock((ChoiceList) item);
            } else if (item.getKey() == "$:VOLUME") {
                Settings.applyVolume((ChoiceList) item);
            } else if (item.getKey() == "$:FONT_SIZE") {
                Settings.applyFontSize((ChoiceList) item);
            } else if (item.getKey() == "$:IMAGE_QUALITY") {
                SelectionHost host = (SelectionHost) ModuleRegistry.find("WebInterface");
                if (host != null) {
                    host.setList((ChoiceList) item);
                }
            } else {
                // Unknown keys leave the screen alone, with no refresh.
                return;
            }
            // Changes are shown again only when the current screen is a BaseScreen.
            MidletContext screen = MidletContext.instance.current;
            if (screen instanceof BaseScreen) {
                ((BaseScreen) screen).refresh();
            }
        }
    }
}
