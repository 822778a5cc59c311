package unnamed;

/**
 * A web link of a feed post; shows its address.
 */
public final class WebLinkScreen extends BaseScreen {

    public String url;

    public void onShow() {
        // Only when empty, so showing the screen again does not add the address twice.
        if (items.isEmpty()) {
            addText(url);
        }
    }
}
