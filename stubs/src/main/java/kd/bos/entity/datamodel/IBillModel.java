// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.datamodel;

/** The data of a bill's view. */
public interface IBillModel extends IDataModel {
    /** The bill's primary key (0 for a bill not saved yet). */
    Object getPKValue();
}
