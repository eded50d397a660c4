// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.unifiedthreadpool.tasktype;

/** Priority of a task type, from level 1 (the highest) to level 5 (the lowest). */
public enum Priority {
    HIGHEST(1),
    HIGH(2),
    MEDIUM(3),
    LOW(4),
    LOWEST(5);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }

    /** The priority of that level; IllegalArgumentException for a level outside 1..5. */
    public static Priority getByLevel(int level) {
        for (Priority priority : values()) {
            if (priority.level == level) {
                return priority;
            }
        }
        throw new IllegalArgumentException("No priority of level " + level);
    }
}
