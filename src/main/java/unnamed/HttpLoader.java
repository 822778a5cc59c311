package unnamed;

import Main.MORANGE;

import java.util.Hashtable;
import java.util.Vector;

/**
 * HTTP requests in the background, whose replies go to a DataHandler; also the loader of a
 * screen's pictures.
 */
public class HttpLoader {

    public final Hashtable defaultOptions = new Hashtable();
    /** The screen this loader fetches for. */
    public BaseScreen owner;
    private Hashtable options = defaultOptions;
    private DataHandler handler;
    private boolean active;

    public HttpLoader() {
        defaultOptions.put("Accept", "*/*");
    }

    public void setOptions(Hashtable options) {
        this.options = options;
    }

    public void setHandler(DataHandler handler) {
        this.handler = handler;
    }

    /** A request is running. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** Sends the request, in the background when asked; the handler gets the reply, or null. */
    public void request(final String url, final String method, final Hashtable headers, final byte[] body, boolean background, boolean cached) {
        active = true;
        if (handler != null) {
            // The reset runs on the calling thread, before any reply, even for background
            // requests.
            handler.reset();
        }
        Runnable task = new Runnable() {
            public void run() {
                byte[] reply = null;
                try {
                    // Headers that are given replace the options instead of merging with them.
                    reply = HttpClient.fetch(url, method, headers == null ? options : headers, body);
                } catch (Exception e) {
                    MORANGE.log("request " + url + ": " + e);
                }
                if (handler != null) {
                    handler.onDataReceived(HttpLoader.this, owner, reply);
                }
            }
        };
        // Outside the background, the handler runs before request returns.
        if (background) {
            new Thread(task).start();
        } else {
            task.run();
        }
    }

    /** Loads the pictures of the screen's feed entries in the background. */
    public void fetch(final BaseScreen screen) {
        owner = screen;
        new Thread() {
            public void run() {
                Vector items = new Vector();
                // The loop works on a copy, so the screen's list may change while photos load.
                IoUtil.copyInto(screen.items, items);
                for (int i = 0; i < items.size(); i++) {
                    Object data = ((BaseItem) items.elementAt(i)).getData();
                    if (data instanceof PostEntry) {
                        ((PostEntry) data).fetchPhoto(options);
                    }
                }
                // One relayout runs after every photo, on this thread.
                screen.relayout();
            }
        }.start();
    }
}
