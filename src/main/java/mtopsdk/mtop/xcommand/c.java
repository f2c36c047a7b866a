package mtopsdk.mtop.xcommand;

import java.util.concurrent.CopyOnWriteArrayList;

import mtopsdk.common.util.TBSdkLog;

/**
 * The xcommand hub: hands each pushed command to the listeners registered with it.
 */
public class c {
    private static final c instance = new c();
    private final CopyOnWriteArrayList<NewXcmdListener> listeners = new CopyOnWriteArrayList<NewXcmdListener>();

    public static c getInstance() {
        return instance;
    }

    /**
     * A listener is kept once, however often it is added.
     */
    public void addNewXcmdListener(NewXcmdListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeNewXcmdListener(NewXcmdListener listener) {
        listeners.remove(listener);
    }

    /**
     * Hands a pushed command to every listener; one that fails does not stop the others.
     */
    public void onXcommand(String command) {
        for (NewXcmdListener listener : listeners) {
            try {
                listener.onEvent(command);
            } catch (Throwable t) {
                TBSdkLog.e("mtopsdk.xcommand", "[onXcommand] listener failed", t);
            }
        }
    }
}
