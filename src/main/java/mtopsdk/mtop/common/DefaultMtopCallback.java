package mtopsdk.mtop.common;

import mtopsdk.common.util.TBSdkLog;

/**
 * A finish callback that only logs the outcome; subclasses call it through super and then handle
 * the response.
 */
public class DefaultMtopCallback extends MtopFinishCallback {

    @Override
    public void onFinished(MtopFinishEvent event, Object context) {
        if (event != null && event.getMtopResponse() != null) {
            TBSdkLog.d("mtopsdk.DefaultMtopCallback", "[onFinished] " + event.getMtopResponse());
        }
    }
}
