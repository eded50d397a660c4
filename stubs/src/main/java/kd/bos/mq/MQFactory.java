// Stand-in of the host platform: only what this project calls, written from its callers.
// The message queue runs in this process: a published message goes to its queue's consumer here.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Queues by region and queue name. The apps declare each queue's consumer in the classpath
 * resource mq-consumers.properties, one line "region/queue = consumer class"; one consumer
 * instance serves the queue. A published message is delivered to it on a pool thread, with the
 * publisher's RequestContext, as a copy (through Java serialization where it is Serializable) and
 * an acker that does nothing further. A message to a queue with no consumer is not delivered.
 * Every published message is recorded, as "region/queue body" with the body as JSON.
 */
public class MQFactory {
    private static final String DECLARATIONS = "mq-consumers.properties";
    private static final MQFactory INSTANCE = new MQFactory();
    private static final Log LOG = LogFactory.getLog(MQFactory.class);
    private static final ThreadPool DELIVERY = ThreadPools.newFixedThreadPool("mq", 4);
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();
    private static final List<String> PUBLISHED = Collections.synchronizedList(new ArrayList<>());
    private static Properties declared;

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                PUBLISHED.add(region + "/" + queue + " " + JSON.toJSONString(message));
                MessageConsumer consumer = consumerOf(region, queue);
                if (consumer == null) {
                    return;
                }
                Object delivered = copy(message);
                String messageId = region + "/" + queue + "#" + IDS.incrementAndGet();
                DELIVERY.submit(() -> {
                    try {
                        consumer.onMessage(delivered, messageId, false, id -> { });
                    } catch (RuntimeException e) {
                        LOG.error("consumer of " + region + "/" + queue + " failed on " + messageId, e);
                    }
                    return null;
                });
            }

            // Closing does nothing here, and the publisher still delivers afterwards; the
            // platform's publisher releases its connection on close.
            @Override
            public void close() {
            }
        };
    }

    /** Host side: the messages published so far (the list itself; clear it to start anew). */
    public static List<String> getPublished() {
        return PUBLISHED;
    }

    /** Host side: the consumer declared for the queue, or null when none is. */
    public static synchronized MessageConsumer consumerOf(String region, String queue) {
        String key = region + "/" + queue;
        MessageConsumer consumer = CONSUMERS.get(key);
        String className = declarations().getProperty(key);
        if (consumer == null && className != null) {
            try {
                consumer = (MessageConsumer) Class.forName(className.trim()).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make the consumer " + className + " of " + key, e);
            }
            CONSUMERS.put(key, consumer);
        }
        return consumer;
    }

    private static Properties declarations() {
        if (declared == null) {
            declared = new Properties();
            try {
                Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources(DECLARATIONS);
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        declared.load(in);
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read " + DECLARATIONS, e);
            }
        }
        return declared;
    }

    private static Object copy(Object message) {
        if (!(message instanceof Serializable)) {
            return message;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("Message cannot be sent: " + message, e);
        }
    }
}
