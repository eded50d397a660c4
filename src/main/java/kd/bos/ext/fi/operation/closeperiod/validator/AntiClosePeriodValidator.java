/*
 * Validates each record of an anti-close-period operation against its accounting book. Field names
 * for org and book type, and the business app, come from BookRegisterInfo. Books for all records'
 * orgs are queried in one call, and each record then looks up its book by org id and book type id.
 * For a found book, a CloseData entry goes into the caller-supplied table and a share lock is
 * requested; locks that succeed are appended to the caller-supplied list. A record gets an error
 * when its book is missing, the lock is not obtained, or a related general-ledger book is already
 * closed for its current period.
 */
package kd.bos.ext.fi.operation.closeperiod.validator;

import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.gl.closeperiod.BookRegisterInfo;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.service.GLClosePeriodService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.ext.fi.lock.ShareLockResult;
import kd.bos.ext.fi.operation.closeperiod.ClosePeriodService;
import kd.bos.ext.fi.operation.closeperiod.lock.ClosePeriodLockService;
import kd.bos.util.StringUtils;

/**
 * 反结账校验器
 *
 */
public class AntiClosePeriodValidator extends AbstractValidator {

    private final BookRegisterInfo bookRegisterInfo;

    private final List<ShareLockResult> shareLockResults;

    private final Table<Long, Long, ClosePeriodService.CloseData> closeDataTable;

    public AntiClosePeriodValidator(BookRegisterInfo bookRegisterInfo, List<ShareLockResult> shareLockResults, Table<Long, Long, ClosePeriodService.CloseData> closeDataTable) {
        this.bookRegisterInfo = bookRegisterInfo;
        this.shareLockResults = shareLockResults;
        this.closeDataTable = closeDataTable;
    }


    @Override
    public void validate() {
        String orgProp = bookRegisterInfo.getOrgFieldOnCloseEntity();

        String bookTypeProp = bookRegisterInfo.getBookTypeFieldOnCloseEntity();

        String bizAppNumber = bookRegisterInfo.getBizApp();

        // Org ids are collected from every record, duplicates included, so the book query below
        // runs once for the whole batch rather than once per record.
        List<Long> orgIds = Arrays.stream(getDataEntities()).map(x -> x.getDataEntity().getLong(orgProp + ".id")).collect(Collectors.toList());

        Table<Long, Long, BookVO> books = BookDAOFactory.getBookDAO(bizAppNumber).query(bizAppNumber, orgIds, null);

        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            long orgId = data.getLong(orgProp + ".id");
            // Book type stays 0 when the register names no book-type field, so the book is then
            // looked up in column 0 for its org.
            long bookTypeId = 0L;
            if (StringUtils.isNotEmpty(bookTypeProp)) {
                // The book-type property may hold a referenced object or a raw id; both cases are
                // reduced to a long id.
                bookTypeId = data.get(bookTypeProp) instanceof DynamicObject ? data.getLong(bookTypeProp + ".id") :
                        data.getLong(bookTypeProp);
            }
            BookVO book = books.get(orgId, bookTypeId);
            if (book != null) {
                ClosePeriodService.CloseData closeData = new ClosePeriodService.CloseData(book);
                // Close data is put in the table before the lock and period checks run, so it is
                // present even for records that later get errors.
                closeDataTable.put(orgId, bookTypeId, closeData);

                ShareLockResult shareLockResult = ClosePeriodLockService.requireLock(bookRegisterInfo.getBizApp(), orgId, bookTypeId, false, 600L);

                // A lock that is not obtained only adds an error and the checks go on, so one
                // record can collect several messages.
                if (!shareLockResult.isLocked()) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("当前“账簿”正在“结账”、“反结账”或操作凭证中，请稍后再试。", "AntiClosePeriodValidator_1", "bos-ext-fi"));
                } else {
                    shareLockResults.add(shareLockResult);
                }
                long curPeriodId = data.get("curperiod") instanceof DynamicObject ? data.getLong("curperiod.id") : data.getLong("curperiod");
                if (GLClosePeriodService.isEnable(bizAppNumber) && GLClosePeriodService.isRelatedAccountBookClosed(bizAppNumber, book, curPeriodId)) {
                    addErrorMessage(extendedDataEntity, ResManager.loadKDString("存在关联的“总账账簿”当期“已结账”，业务系统不允许“反结账”。", "AntiClosePeriodValidator_2", "bos-ext-fi"));
                }
            } else {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("组织“%1$s”对应的“账簿”不存在。", "AntiClosePeriodValidator_0", "bos-ext-fi", data.getString(orgProp + ".name")));
            }
        }

    }

    @Override
    public void addErrorMessage(ExtendedDataEntity dataEntity, String content) {
        super.addErrorMessage(dataEntity, content);
    }
}
