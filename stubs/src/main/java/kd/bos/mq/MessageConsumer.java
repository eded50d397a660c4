// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mq;

/** A queue's consumer, declared for its region and queue (see MQFactory). */
public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
