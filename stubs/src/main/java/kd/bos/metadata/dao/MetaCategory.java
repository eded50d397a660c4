// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.metadata.dao;

/** The kinds of design metadata. */
public enum MetaCategory {
    /**
     * Only Form is defined here; the platform's enum has further categories.
     */
    Form
}
