package unnamed;

import Main.MORANGE;

/**
 * A file being received into a local file; opening it shows the file once it is complete.
 */
public final class ReceiveTask extends TypingIndicator {

    public String url;

    public void open() {
        // Does nothing while the transfer runs or before url is set.
        if (!running && url != null) {
            MORANGE.openUrl(url);
        }
    }
}
