package mtopsdk.mtop.common;

import java.util.concurrent.Future;

/**
 * An asynchronous call in flight.
 */
public class RequestHandle {
    private final Future<?> future;

    public RequestHandle(Future<?> future) {
        this.future = future;
    }

    /**
     * Drops the call if it has not started yet, else interrupts its worker; its callback may then
     * not run.
     */
    public void cancel() {
        if (future != null) {
            future.cancel(true);
        }
    }
}
