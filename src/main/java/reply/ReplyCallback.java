package reply;

/**
 * The Dart side's answer to one method call: exactly one of reply or error is called.
 */
public interface ReplyCallback {
    /**
     * MainActivity replies null when there is nothing to return.
     */
    void reply(Object result);

    void error(String code, String message);
}
