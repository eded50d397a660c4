/*
 * Holds one registered bill's settings, each set one at a time, together with its key field rows.
 * The rows start as an empty list with room for two and are either appended with addEntryDTO or
 * replaced as a whole with setEntry. Only the bill type, org field, status field and rows can be
 * read back here.
 */
package kd.bos.ext.fi.ai.v2.fah.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A bill registered for event accounting (fah_regbill) with its key field rows.
 */
public class FahRegBillDTO {

    private Long id;
    private String enable;
    private String srcBillType;
    private String srcAppId;
    private String srcBillOrgField;
    private String srcBillStatusField;
    private String writeBackPlugin;
    private List<FahRegBillEntryDTO> entry = new ArrayList<>(2);

    public void setId(Long id) {
        this.id = id;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public void setSrcAppId(String srcAppId) {
        this.srcAppId = srcAppId;
    }

    public String getSrcBillOrgField() {
        return srcBillOrgField;
    }

    public void setSrcBillOrgField(String srcBillOrgField) {
        this.srcBillOrgField = srcBillOrgField;
    }

    public String getSrcBillStatusField() {
        return srcBillStatusField;
    }

    public void setSrcBillStatusField(String srcBillStatusField) {
        this.srcBillStatusField = srcBillStatusField;
    }

    public void setWriteBackPlugin(String writeBackPlugin) {
        this.writeBackPlugin = writeBackPlugin;
    }

    /**
     * Returns the live list, so any changes the caller makes show up in this object.
     */
    public List<FahRegBillEntryDTO> getEntry() {
        return entry;
    }

    /**
     * Stores the given list itself, not a copy, so later addEntryDTO calls append to the caller's
     * list.
     */
    public void setEntry(List<FahRegBillEntryDTO> entry) {
        this.entry = entry;
    }

    /**
     * Appends to whichever list is current, either the initial one or the one passed to setEntry.
     */
    public void addEntryDTO(FahRegBillEntryDTO entryDTO) {
        entry.add(entryDTO);
    }
}
