/*
 * Declares the entity layers in nesting order, so their ordinals run from HEADER at 0 to SUB_ENTRY
 * at 2.
 */
package kd.bos.ext.fi.ai.v2.fah.datasource.common.enums;

/**
 * The layers of a data source's entities: the header, its entries and their sub-entries.
 */
public enum FahEntityLayerEnums {
    HEADER,
    ENTRY,
    SUB_ENTRY
}
