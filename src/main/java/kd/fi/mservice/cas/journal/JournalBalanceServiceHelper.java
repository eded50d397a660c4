/*
 * Static wrapper over two remote fi/cas services that return cashier journal balances.
 * getAmountByAccount and getBankAccountAmount go to the account-amount service, and
 * getJournalBalanceBatch goes to the balance-count service. Each packs its parameters in order
 * into an Object array and casts the untyped reply. The Map casts are unchecked, so a reply whose
 * values are not BigDecimal fails only when a value is read.
 */
package kd.fi.mservice.cas.journal;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkService;

@SdkService(name = "出纳日记账余额服务")
public class JournalBalanceServiceHelper {

    public static final String ACCOUNT_AMOUNT_SERVICE = "accountAmountService";

    public static final String GET_AMOUNT_BY_ACCOUNT = "getAmountByAccount";

    public static final String GET_BANK_ACCOUNT_AMOUNT = "getBankAccountAmount";

    /**
     * Passed verbatim, so its leading capital letter is part of the dispatched service name.
     */
    public static final String BALANCE_COUNT_SERVICE = "BalanceCountService";

    public static final String GET_JOURNAL_BALANCE_BATCH = "getJournalBalanceBatch";

    /**
     * 获取指定日期账户截至目前余额
     *
     * @param accountId 账户id
     * @param currencyId 币种id
     * @param endDate 截止日期
     * @return 账户余额
     */
    public static BigDecimal getAmountByAccount(Long accountId, Long currencyId,
                                                Date endDate) {

        // Arguments are sent in the order accountId, currencyId, endDate; a null reply comes back
        // as null because the BigDecimal cast does not unbox.
        return (BigDecimal) DispatchServiceHelper.invokeBizService("fi", "cas", ACCOUNT_AMOUNT_SERVICE, GET_AMOUNT_BY_ACCOUNT, new Object[]{accountId, currencyId, endDate});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, BigDecimal> getBankAccountAmount(List<Map<String, Object>> params) {
        // The whole list of parameter maps travels as one argument, and the reply is cast to a map
        // from String to BigDecimal.
        return (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("fi", "cas", ACCOUNT_AMOUNT_SERVICE, GET_BANK_ACCOUNT_AMOUNT, new Object[]{params});
    }

    @SuppressWarnings("unchecked")
    public static Map<String, BigDecimal> getJournalBalanceBatch(Set<Long> orgIds, List<Long> acctIds, List<Long> currencyIds, Date endDate) {
        // orgIds is a Set while the account and currency ids are Lists; all four are sent as
        // separate arguments in this order.
        return (Map<String, BigDecimal>) DispatchServiceHelper.invokeBizService("fi", "cas", BALANCE_COUNT_SERVICE, GET_JOURNAL_BALANCE_BATCH, new Object[]{orgIds, acctIds, currencyIds, endDate});
    }

}
