/*
 * Loads the book behind each bill being closed and shares it through closeDataTable, keyed by org
 * and book type, which ClosePeriodCheckItemValidator later reads. A bill whose book is not found
 * gets an error and no entry.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfoAccessor;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;

/**
 * 读取所结账簿：每个账簿的结账数据（从其当前期间开始）按组织、账簿类型放入 closeDataTable；
 * 找不到账簿的报错。
 */
public class BookInitialize extends AbstractClosePeriodValidator {

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public BookInitialize(Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.closeDataTable = closeDataTable;
    }

    @Override
    public void doValidate() {
        BookRegisterInfo register = getBookRegisterInfo();
        BookRegisterInfoAccessor accessor = new BookRegisterInfoAccessor(register);
        // Distinct orgs let one DAO query cover every bill: bills of orgs 1, 1 and 2 query [1, 2]
        // once.
        List<Long> orgIds = Arrays.stream(getDataEntities())
                .map(x -> accessor.getCloseOrgId(x.getDataEntity())).distinct().collect(Collectors.toList());
        Table<Long, Long, BookVO> books = BookDAOFactory.getBookDAO(register.getBizApp())
                .query(register.getBizApp(), orgIds, null);
        for (ExtendedDataEntity bill : getDataEntities()) {
            DynamicObject data = bill.getDataEntity();
            long orgId = accessor.getCloseOrgId(data);
            long bookTypeId = accessor.getCloseBookTypeId(data);
            // Lookup uses both keys, so a book of the right org but another book type counts as
            // missing.
            BookVO book = books.get(orgId, bookTypeId);
            if (book == null) {
                // The org name is read through the register's org field on the close entity plus
                // .name.
                addErrorMessage(bill, ResManager.loadKDString("组织“%1$s”对应的“账簿”不存在。", "BookInitialize_0", "bos-ext-fi",
                        data.getString(register.getOrgFieldOnCloseEntity() + ".name")));
            } else {
                // A later bill of the same org and book type replaces the entry.
                closeDataTable.put(orgId, bookTypeId, new ClosePeriodService.CloseData(book));
            }
        }
    }
}
