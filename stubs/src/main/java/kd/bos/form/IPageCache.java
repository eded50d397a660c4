// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form;

/** Text values kept with a page between its requests. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
