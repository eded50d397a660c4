/*
 * Checks that the account list of a using org swaps its org join filters for one id filter and
 * reads rows by SQL. It covers nested joins, joins left alone, and the switch-off and custom
 * cases. It also checks that an org's account ids are cached after the first read. Each case edits
 * a copy of one fixture job and inspects the printed "filters after" line.
 */
package kd.bos.ext.fi.bd.account;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;
import kd.bos.ext.fi.bd.account.cache.AccountCacheHelper;
import kd.bos.ext.fi.bd.account.utils.QFilterBuilder;
import kd.bos.orm.query.QFilter;

/** The account list of one using org: the list's filters become one id filter, read by SQL and cached. */
class AccountviewControllerTest {

    /**
     * Returns the first "filters after" line, or the whole transcript if there is none, so a
     * missing line still fails the assertions with full output.
     */
    private static String afterLine(String out) {
        return out.lines().filter(l -> l.contains("filters after")).findFirst().orElse(out);
    }

    @Test
    void theOrgsUsedAndSharedAccountsReplaceTheListFilters() {
        String out = HostJob.run(HostJobFiles.read("account-list.json"));
        // The list filters collapse to the ids 1001, 1002 and 1122 of the using org, and the row
        // for 1122 is read back.
        assertTrue(afterLine(out).endsWith("[id in (1001,1002,1122)]"), out);
        assertTrue(out.contains("  [1122,\"1122\",\"Receivables\"]"), out);
    }

    @Test
    void anInnerJoinFilterOfOneOrgIsReplacedTooButNotOneOfTwoOrgsOrAnOrgList() {
        JSONObject job = HostJobFiles.read("account-list.json");
        JSONObject list = job.getJSONObject("list");
        String org200 = "{\"property\": \"inner join T_BD_Account_U u on u.fdataid = fid and u.fuseorgid = 200\", \"cp\": \"\"}";
        String org100 = "{\"property\": \"inner join T_BD_Account_U v on v.fdataid = fid and v.fuseorgid = 100\", \"cp\": \"\"}";
        // A join on the single org 200 next to a number filter ends in an id filter of 2202, and
        // the payables row is read.
        list.put("filters", JSON.parseArray("[" + org200 + ", \"number like '2%'\"]"));
        String one = HostJob.run(job);
        assertTrue(afterLine(one).endsWith("[id in (2202)]"), one);
        assertTrue(one.contains("  [2202,\"2202\",\"Payables\"]"), one);
        // Joins on two different orgs are not replaced, so the line still shows the first join
        // followed by the second.
        list.put("filters", JSON.parseArray("[" + org200 + ", " + org100 + "]"));
        String two = HostJob.run(job);
        assertTrue(afterLine(two).contains("fuseorgid = 200, inner join"), two);
        // A join over an org list with in stays as it is too.
        String orgList = "{\"property\": \"inner join T_BD_Account_U w on w.fdataid = fid and w.fuseorgid in (100, 200)\", \"cp\": \"\"}";
        list.put("filters", JSON.parseArray("[" + orgList + "]"));
        String in = HostJob.run(job);
        assertTrue(afterLine(in).endsWith("fuseorgid in (100, 200)]"), in);
    }

    @Test
    void aJoinFilterNestedDeeperIsTakenOutAndTheRestKeepsItsLogic() {
        // An empty operator and value let this QFilter carry the raw join clause as its property.
        QFilter join = new QFilter("inner join T_BD_Account_U u on u.fdataid = fid and u.fuseorgid = 100", "", "");
        QFilter source = new QFilter("number", "like", "1%").and(new QFilter("status", "=", "C")
                .or(new QFilter("ctrlstrategy", "=", "5").and(join)));
        String before = source.toString();
        // The regex matcher finds the join nested two levels down, and the function passed returns
        // null for every match. The join is removed and its AND collapses to the ctrlstrategy
        // condition alone.
        QFilterBuilder built = QFilterBuilder.modifyFilters(List.of(source), true, qf -> null,
                new QFilterBuilder.RegexFilterNameMatcher("inner\\s*join\\s*T_BD_Account_U.*"));
        assertEquals("(number like '1%' AND (status = 'C' OR ctrlstrategy = '5'))", String.valueOf(built.buildSingleFilter()));
        // modifyFilters must leave its input filter unchanged.
        assertEquals(before, source.toString());
    }

    @Test
    void listsStayAsTheyAreWhenSwitchedOffOrCustom() {
        JSONObject off = HostJobFiles.read("account-list.json");
        // Setting the first fa_billparam value to false switches the replacement off. The org join
        // stays in the filters, and the row is still listed.
        off.getJSONObject("data").getJSONArray("fa_billparam").getJSONObject(0).put("value", "false");
        String plain = HostJob.run(off);
        assertTrue(afterLine(plain).contains("fuseorgid = 100"), plain);
        assertTrue(plain.endsWith("  [1122,\"1122\",\"Receivables\"]\n"), plain);
        JSONObject custom = HostJobFiles.read("account-list.json");
        // A list whose custom params mark it isCustom keeps its join filter as well.
        custom.getJSONObject("list").put("customParams", JSON.parseObject("{\"isCustom\": true}"));
        assertTrue(afterLine(HostJob.run(custom)).contains("fuseorgid = 100"));
    }

    @Test
    void anOrgsAccountIdsAreReadOnceAndThenServedFromTheCache() {
        JSONObject job = HostJobFiles.read("account-list.json");
        // Without a list section, the job only loads data. The first lookup then reads and caches
        // org 100's ids.
        job.remove("list");
        HostJob.run(job);
        assertEquals(Set.of(1001L, 1002L, 1122L), new TreeSet<>(AccountCacheHelper.getAccountIdsByOrgId(100)));
        // A row inserted straight into the table afterwards is not seen for org 100, which proves
        // the cached set is served. Org 200 has its own entry, 1001 and 2202.
        DB.execute(DBRoute.of("gl"), "insert into t_bd_account_u (fdataid, fuseorgid) values (?, ?)", new Object[]{2202L, 100L});
        assertEquals(Set.of(1001L, 1002L, 1122L), new TreeSet<>(AccountCacheHelper.getAccountIdsByOrgId(100)));
        assertEquals(Set.of(1001L, 2202L), new TreeSet<>(AccountCacheHelper.getAccountIdsByOrgId(200)));
    }
}
