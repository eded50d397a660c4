// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.datamodel;

/** The data of a parameter form, kept per org. */
public interface IParameterModel extends IDataModel {
    Long getOrgId();
}
