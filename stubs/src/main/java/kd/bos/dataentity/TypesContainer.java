// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.dataentity;

import java.lang.reflect.InvocationTargetException;

/** Classes by name, and instances made with their no-argument constructor. */
public class TypesContainer {
    /** The class of that name; a class that cannot be found throws IllegalArgumentException. */
    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    public static <T> T createInstance(Class<T> cls) {
        try {
            return cls.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + cls.getName(), e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
