/*
 * Holds the response a finished call produced; the response stays mutable through the setter, so
 * whoever holds the event may replace it before reading.
 */
package mtopsdk.mtop.common;

import mtopsdk.mtop.domain.MtopResponse;

/**
 * The end of a call, handed to MtopFinishCallback.onFinished.
 */
public class MtopFinishEvent {
    private MtopResponse mtopResponse;

    public MtopFinishEvent(MtopResponse mtopResponse) {
        this.mtopResponse = mtopResponse;
    }

    public MtopResponse getMtopResponse() {
        return mtopResponse;
    }

    public void setMtopResponse(MtopResponse mtopResponse) {
        this.mtopResponse = mtopResponse;
    }
}
