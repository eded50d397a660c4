// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.instance;

/** The host instance this code runs in: one cluster, named "host". */
public class Instance {
    private Instance() {
    }

    public static String getClusterName() {
        return "host";
    }
}
