package kd.bos.flydb.server.session2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.flydb.server.common.LogUtil;

/**
 * Runs session events on one thread in the order they were submitted, since a state event must
 * not overtake an earlier one. A failing event is logged and does not stop the next.
 */
public class SessionEventHandleService {

    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "flydb-session-event");
        // The thread is a daemon, so pending events do not keep the JVM alive at exit.
        thread.setDaemon(true);
        return thread;
    });

    public void submit(Runnable event) {
        // The queue is unbounded, so submit never blocks, and an event queued last runs after all
        // earlier ones.
        executor.execute(() -> {
            try {
                event.run();
            } catch (Exception e) {
                LogUtil.logError(e);
            }
        });
    }
}
