package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Short notices that go away by themselves.
 */
public final class Notifier {
    public static void show(String text, Image icon) {
        // Every notice uses the same 1500 timeout of BaseScreen.alert.
        BaseScreen.alert(text, icon, 1500);
    }
}
