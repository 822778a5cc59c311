package unnamed;

/**
 * A link the app cannot open itself; shows its address.
 */
public final class WebLinkScreen extends BaseScreen {

    public String url;

    public void onShow() {
        if (items.isEmpty()) {
            addText(url);
        }
    }
}
