package mtopsdk.mtop.common;

/**
 * Hears that an asynchronous call has finished; the event holds the response.
 */
public abstract class MtopFinishCallback implements MtopListener {

    /**
     * Runs on the sdk's worker thread, not the main thread.
     *
     * @param context the object the caller handed to the builder
     */
    public abstract void onFinished(MtopFinishEvent event, Object context);
}
