/*
 * Wraps one registration and reads the org and book type ids of a close-entity row using the field
 * names registered there, so callers do not need to know those names.
 */
package kd.bos.ext.fi.gl.closeperiod;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.util.StringUtils;

/**
 * 按注册信息从结账实体上读取组织和账簿类型。
 * A field may hold a base-data object or a plain id; both give the id.
 */
public class BookRegisterInfoAccessor {

    private final BookRegisterInfo bookRegisterInfo;

    public BookRegisterInfoAccessor(BookRegisterInfo bookRegisterInfo) {
        this.bookRegisterInfo = bookRegisterInfo;
    }

    public boolean isBookTypeOnCloseEntity() {
        // An empty field name means no book type is registered, and getCloseBookTypeId then
        // returns 0 without reading the row.
        return !StringUtils.isEmpty(bookRegisterInfo.getBookTypeFieldOnCloseEntity());
    }

    public Optional<String> tryGetBookTypeFieldOnCloseEntity() {
        return isBookTypeOnCloseEntity() ? Optional.of(bookRegisterInfo.getBookTypeFieldOnCloseEntity()) : Optional.empty();
    }

    public long getCloseOrgId(DynamicObject closeData) {
        return getId(closeData, bookRegisterInfo.getOrgFieldOnCloseEntity());
    }

    /**
     * 0 when no book-type field is registered.
     */
    public long getCloseBookTypeId(DynamicObject closeData) {
        return isBookTypeOnCloseEntity() ? getId(closeData, bookRegisterInfo.getBookTypeFieldOnCloseEntity()) : 0L;
    }

    private static long getId(DynamicObject data, String field) {
        // For a base-data field, get returns a DynamicObject, so the id is read through the path
        // "field.id". Otherwise getLong reads the stored value itself; for example, an org field
        // holding 1001 gives 1001.
        return data.get(field) instanceof DynamicObject ? data.getLong(field + ".id") : data.getLong(field);
    }
}
