/*
 * Tests the period-end check run for an app, an org and a period. Check items are fetched from the
 * check item service and refused as a whole if the org is missing, an item kind is unknown or
 * custom items lack the licence. Preset items run one by one, standard ones by filters over bills
 * and plug-ins through IClosePeriodCheckPlugin, and each result is written to fcm_checklog. The
 * filter builder and the enable query are also called directly.
 */
package kd.bos.ext.fi.fcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.orm.query.QFilter;

/** The period-end check items run for an app, an org and a period. */
public class ClosePeriodCheckExecutorTest {

    @Test
    void customItemsNeedTheCloseMonitoringLicence() {
        String out = HostJob.run(HostJobFiles.read("closeperiod-check-items.json"));
        // The items are fetched by id. An enabled custom item without the close monitoring licence
        // stops the run with its name.
        assertTrue(out.contains("dispatched fi/fcm/CheckItemMService/listCheckItemsByIdList[\"[41,42,43]\"]"), out);
        assertTrue(out.endsWith("error kd.bos.exception.KDBizException: 存在未禁用的自定义检查项，请购买结账监控特性许可，或禁用以下检查项：自定义：大额应收\n"), out);
    }

    @Test
    void presetItemsRunEachOnItsOwnAndAreLogged() {
        JSONObject job = HostJobFiles.read("closeperiod-check-items.json");
        JSONObject reply = job.getJSONArray("replies").getJSONObject(0);
        // The reply is JSON text, so it is parsed, its third item is replaced by a preset one run
        // by UnverifiedPlugin, and it is written back as text.
        JSONArray items = JSONArray.parseArray(reply.getString("reply"));
        items.set(2, JSONObject.parseObject("{\"id\": 45, \"name\": \"未核销\", \"method\": \"2\", \"isSysPreset\": true,"
                + " \"pluginQualifiedName\": \"" + UnverifiedPlugin.class.getName() + "\"}"));
        reply.put("reply", items.toJSONString());
        job.getJSONObject("call").getJSONArray("args").getJSONObject(0).put("checkItemIds", JSONArray.parseArray("[41, 42, 45]"));
        // After the run, the job reads the check log ordered by item id.
        job.put("then", JSONArray.parseArray("[{\"call\": {\"class\": \"kd.bos.servicehelper.QueryServiceHelper\", \"method\": \"queryDataSet\","
                + " \"args\": [\"job\", \"fcm_checklog\", \"checkitemid,org,bizappid,executionperiod,operationid,result,failcause\", null, \"checkitemid\"]}}]"));
        String out = HostJob.run(job);
        // The standard item's filters are two bizdate bounds, the org and the bill status.
        assertTrue(out.contains("\"billFilters\":[{\"property\":\"bizdate\"},{\"property\":\"bizdate\"},{\"property\":\"org\"},{\"property\":\"billstatus\"}]"), out);
        // Item 41 finds matching data (result 2), 42 fails while running (3), and 45 logs its
        // plug-in's two messages joined by a newline.
        assertTrue(out.contains("  [41,100,\"APP-AR\",120240002,\"OP-7\",\"2\",\"存在满足检查项配置条件的数据\"]\n"
                + "  [42,100,\"APP-AR\",120240002,\"OP-7\",\"3\",\"“检查项”执行异常， 请联系开发人员处理。\"]\n"
                + "  [45,100,\"APP-AR\",120240002,\"OP-7\",\"2\",\"应收单2张未核销\\n请先核销\"]"), out);
        // The plug-in's serialized filter is passed on as the check condition.
        assertTrue(out.contains("\"checkCondition\":\"{\\\"nests\\\":[],\\\"property\\\":\\\"billno\\\",\\\"cp\\\":\\\"in\\\""), out);

        // With the bill status set to C nothing matches, so 41 logs result 1 and an empty cause.
        job.getJSONObject("data").getJSONArray("ar_finarbill").getJSONObject(0).put("billstatus", "C");
        assertTrue(HostJob.run(job).contains("  [41,100,\"APP-AR\",120240002,\"OP-7\",\"1\",\"\"]"));
    }

    @Test
    void aRunWithoutItsOrgOrWithAnUnknownItemKindIsRefusedBeforeAnyItemRuns() {
        JSONObject job = HostJobFiles.read("closeperiod-check-items.json");
        JSONObject param = job.getJSONObject("call").getJSONArray("args").getJSONObject(0);
        // Without orgId the run is refused before any item runs.
        param.remove("orgId");
        String out = HostJob.run(job);
        assertTrue(out.endsWith("error kd.bos.exception.KDBizException: 参数“orgId”未进行初始设置，不能执行“结账检查”。\n"), out);

        param.put("orgId", 100);
        JSONObject reply = job.getJSONArray("replies").getJSONObject(0);
        // Method 3 is no known item kind, so the run is refused as well.
        reply.put("reply", reply.getString("reply").replace("\"method\": \"2\"", "\"method\": \"3\""));
        assertTrue(HostJob.run(job).endsWith("error kd.bos.exception.KDBizException: 无法识别的期末“检查项”类型。\n"));
    }

    @Test
    void balancesMatchEveryPeriodTheirSpanCoversAndOtherBillsTheirPeriodOrDates() {
        // Only the entity fields are declared, and building filters reads no rows.
        JSONObject job = JSONObject.parseObject("{\"entities\": {"
                + "\"gl_balance\": {\"fields\": {\"org\": {\"ref\": \"bos_org\"}, \"period\": {\"ref\": \"bd_period\"}, \"endperiod\": {\"ref\": \"bd_period\"}}},"
                + "\"ar_finarbill\": {\"fields\": {\"org\": {\"ref\": \"bos_org\"}, \"bizdate\": \"date\", \"amount\": \"decimal\"}}}}");
        HostJob.run(job);
        // Context for org 100, app APP-GL and period 120240002, with February 2024 as its date
        // range.
        CheckContext context = new CheckContext(100L, "APP-GL", null, 120240002L,
                new GregorianCalendar(2024, Calendar.FEBRUARY, 1).getTime(), new GregorianCalendar(2024, Calendar.FEBRUARY, 29).getTime());
        // A period field on a balance gives a span: period at or before 120240002, endperiod after
        // it, plus the org.
        assertEquals("[period <= 120240002, endperiod > 120240002, org = 100]",
                ClosePeriodCheckExecutor.buildFiltersForStandardCheckitem(context, "gl_balance", "period", "org").toString());
        // A date field gets the context's start and end dates as bounds.
        List<QFilter> dates = ClosePeriodCheckExecutor.buildFiltersForStandardCheckitem(context, "ar_finarbill", "bizdate", "org");
        assertTrue(dates.get(0).toString().startsWith("bizdate >= '2024-02-01") && dates.get(1).toString().startsWith("bizdate <= '2024-02-29"),
                dates.toString());
        // A decimal field is neither a period nor a date, so building filters throws.
        assertThrows(KDBizException.class,
                () -> ClosePeriodCheckExecutor.buildFiltersForStandardCheckitem(context, "ar_finarbill", "amount", "org"));
    }

    @Test
    void anItemIsEnabledOnlyWhenItExistsAndIsEffective() {
        JSONObject job = HostJobFiles.read("closeperiod-check-item-enable.json");
        String out = HostJob.run(job);
        // The item is queried by app and org. It counts as enabled only if it is returned and
        // effective, so AR-CK-04 gives false.
        assertTrue(out.contains("dispatched fi/fcm/CheckItemMService/queryCheckItems[\"{\\\"bizAppId\\\":\\\"APP-AR\\\",\\\"orgId\\\":100}\"]\n"
                + "returned true"), out);
        job.getJSONObject("call").getJSONArray("args").set(3, "AR-CK-04");
        assertTrue(HostJob.run(job).endsWith("returned false\n"));
    }

    /** Plays another app's check plug-in: two receivables are not yet verified. */
    public static class UnverifiedPlugin implements IClosePeriodCheckPlugin {
        @Override
        public CheckResult execute(CheckContext context) {
            // The failing result names two messages and an online view of ar_finarbill, filtered
            // to two bill numbers in serialized form.
            CheckResult result = new CheckResult();
            result.setIsSuccess(false);
            result.setMessages(Arrays.asList("应收单2张未核销", "请先核销"));
            result.setOnlineViewId("ar_finarbill");
            result.setOnlineQueryParams(new QFilter("billno", "in", Arrays.asList("AR-001", "AR-002")).toSerializedString());
            return result;
        }
    }
}
