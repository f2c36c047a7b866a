package mtopsdk.mtop.xcommand;

/**
 * Hears the commands pushed to the app for its sdks.
 */
public interface NewXcmdListener {

    /**
     * @param command the pushed text: a JSON object with one member per sdk it is for
     */
    void onEvent(String command);
}
