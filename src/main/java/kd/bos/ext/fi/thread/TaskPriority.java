/*
 * The constants, in declaration order, carry levels 1 to 5, so ordinal() plus one equals
 * getPriority().
 */
package kd.bos.ext.fi.thread;

/**
 * Priority of a task type. getPriority() is the level passed to the platform's
 * Priority.getByLevel: first is 1 (the highest) and fifth is 5 (the lowest).
 */
public enum TaskPriority {
    first(1),
    second(2),
    third(3),
    fourth(4),
    fifth(5);

    private final int priority;

    TaskPriority(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }
}
