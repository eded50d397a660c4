// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos;

/** A product line, found by the host as a service provider. */
public interface ProductLine {
    String productLineName();
}
