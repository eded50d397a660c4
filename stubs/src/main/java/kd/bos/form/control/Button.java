// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.form.control;

public class Button extends Control {
    /** The picture shown on the button. */
    public void setUrl(String url) {
        // Only recorded here, whereas the platform shows the picture on the button.
        record("button " + getKey() + " url " + url);
    }
}
