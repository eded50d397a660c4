// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.field.events;

/** Told before the list of a base-data field's picker (F7) opens. */
public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent event);
}
