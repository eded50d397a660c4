// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) {
        // Only recorded here, whereas the platform shows the text on the page.
        record("label " + getKey() + " text \"" + text + "\"");
    }
}
