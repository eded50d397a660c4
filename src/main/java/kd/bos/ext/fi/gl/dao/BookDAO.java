/*
 * Loads book rows in a single query. It looks up the app's registration, filters the close entity
 * by org and, when possible, by book type, and turns each row into a BookVO keyed by org and book
 * type. Apps without a book type field key all their books under 0.
 */
package kd.bos.ext.fi.gl.dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 按账簿注册信息读取账簿：应用结账实体上的每一行是一个账簿，
 * 其组织字段、账簿类型字段（未注册时账簿类型为 0）和当前期间 curperiod。
 */
public class BookDAO {

    /**
     * The books of the orgs, by org id and book type id.
     *
     * @param bookTypeIds only these book types; null for all
     */
    public Table<Long, Long, BookVO> query(String bizApp, List<Long> orgIds, Collection<Long> bookTypeIds) {
        BookRegisterInfo register = BookRegisterService.queryByBizApp(bizApp);
        if (register == null) {
            // Without a registration there is no close entity to query, so the call fails with a
            // business error that names the app.
            throw new KDBizException(String.format("应用“%s”未注册账簿。", bizApp));
        }
        String orgField = register.getOrgFieldOnCloseEntity();
        String bookTypeField = register.getBookTypeFieldOnCloseEntity();
        boolean hasBookType = StringUtils.isNotEmpty(bookTypeField);

        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter(orgField, "in", orgIds));
        // Skipped when the app has no book type field, because there is no column to filter on;
        // bookTypeIds is then ignored.
        if (hasBookType && bookTypeIds != null) {
            filters.add(new QFilter(bookTypeField, "in", bookTypeIds));
        }
        // Example: an org field "org" and a book type field "booktype" give
        // "id,org,booktype,curperiod".
        String fields = "id," + orgField + (hasBookType ? "," + bookTypeField : "") + ",curperiod";

        Table<Long, Long, BookVO> books = HashBasedTable.create();
        for (DynamicObject row : QueryServiceHelper.query(register.getCloseEntityOfCloseOp(), fields,
                filters.toArray(new QFilter[0]))) {
            long orgId = row.getLong(orgField);
            long bookTypeId = hasBookType ? row.getLong(bookTypeField) : 0L;
            // Table.put replaces any earlier value for the same org and book type, so if two rows
            // share them, the last row read wins.
            books.put(orgId, bookTypeId, new BookVO(row.getLong("id"), orgId, bookTypeId, row.getLong("curperiod")));
        }
        return books;
    }
}
