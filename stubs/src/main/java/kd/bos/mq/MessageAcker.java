// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mq;

/** What a consumer tells the queue about a message it was given. */
public interface MessageAcker {
    /** The message is done with and is not delivered again. */
    void ack(String messageId);
}
