// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The configuration centre: a value it hands out is the system property of its key, and the
 * observers of a key are told when the value changes.
 */
public class ConfigurationUtil {
    private static final Map<String, List<ChangeListener>> OBSERVERS = new ConcurrentHashMap<>();

    public interface ChangeListener {
        void onChange(String key, String newValue);
    }

    public static void observeChange(String key, ChangeListener listener) {
        OBSERVERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /** Host side: the centre changes the key's value; it becomes the system property, then the observers are told. */
    public static void change(String key, String value) {
        System.setProperty(key, value);
        for (ChangeListener listener : OBSERVERS.getOrDefault(key, new CopyOnWriteArrayList<>())) {
            listener.onChange(key, value);
        }
    }
}
