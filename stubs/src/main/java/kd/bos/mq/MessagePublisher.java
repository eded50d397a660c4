// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.mq;

/** Sends messages to one queue (see MQFactory). */
public interface MessagePublisher {
    void publish(Object message);

    void close();
}
