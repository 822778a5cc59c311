package unnamed;

import Main.MORANGE;

import java.util.TimerTask;

/**
 * Keeps the friends' state fresh: while connected, asks for it every five minutes.
 */
public final class SyncManager {

    private static SyncManager instance;
    private TimerTask task;

    public static void ensureInstance() {
        // Only creates the instance, without starting any requests.
        getInstance();
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    /** Starts the periodic requests again. */
    public synchronized void refresh() {
        if (task != null) {
            // Cancelling the old task keeps one periodic task alive and restarts the five-minute
            // wait.
            task.cancel();
        }
        task = new TimerTask() {
            public void run() {
                // Checked on each tick. While disconnected the tick is skipped, not saved for
                // later.
                if (MORANGE.instance.connection.isConnected()) {
                    FriendService.getInstance().requestSync();
                }
            }
        };
        // 300000 ms is five minutes. The first request comes five minutes after refresh, and the
        // schedule is fixed-delay.
        MORANGE.instance.timer.schedule(task, 300000L, 300000L);
    }
}
