/*
 * Runs the cost-accounting period compare plugins on a stored list-filter job and checks the date
 * filter each one builds and the rows it selects. run swaps in the parser class and filter rows,
 * and can add a WriteOffService reply that the host answers by calling minBookdates. The filter
 * spans the whole period found for the selected books. On a writeoffdate field with the service
 * present, it also adds a lower bound on bookdate from the earliest returned book date. Books in
 * different current periods raise an error, and a filter that finds no books selects nothing
 * without calling the service.
 */
package kd.fi.cal.formplugin.compare;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.fi.HostJob;
import kd.bos.ext.fi.HostJobFiles;

/** List filters on the previous, current or next cost-accounting period of the selected books. */
public class CalPeriodCustomComparePluginTest {

    /** The write-off service's answer: per account, the earliest book date at [1][1][2]; here the 3rd and the 20th of January. */
    public static Function<Object[], Object> minBookdates() {
        // Ignores its arguments, so the same two dates come back whatever accounts are asked for;
        // the earlier one, 502's, becomes the bookdate bound.
        return args -> {
            Map<String, Object> dates = new HashMap<>();
            dates.put("501", new Object[]{501L, new Object[]{null, new Object[]{501L, 202401L, day("2024-01-20")}}});
            dates.put("502", new Object[]{502L, new Object[]{null, new Object[]{502L, 202401L, day("2024-01-03")}}});
            Map<String, Object> reply = new HashMap<>();
            reply.put("resultdata", dates);
            return reply;
        };
    }

    private static Date day(String text) {
        // Start of day in the JVM's default zone, matching the 00:00:00 times in the expected
        // filters.
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    private static String run(String parser, String rows, boolean writeOffService) {
        // A fresh copy on each call, edited in place: parser takes a simple class name in this
        // package, and rows replaces the filter rows.
        JSONObject job = HostJobFiles.read("misc-cal-period-filter.json");
        job.getJSONObject("filter").put("parser", "kd.fi.cal.formplugin.compare." + parser);
        job.getJSONObject("filter").put("rows", JSONArray.parseArray(rows));
        if (writeOffService) {
            job.put("replies", JSONArray.parseArray("""
                [{"cloud": "fi", "app": "cal", "service": "WriteOffService", "method": "getMinBookdateByAccountPeriodId",
                  "reply": {"call": {"class": "kd.fi.cal.formplugin.compare.CalPeriodCustomComparePluginTest", "method": "minBookdates"}}}]"""));
        }
        return HostJob.run(job);
    }

    @Test
    void thePreviousPeriodSkipsAdjustmentPeriodsAcrossTheYear() {
        // The stored job unedited: the previous period skips adjustment periods, lands on the
        // prior year's last month, and selects rows 1 and 3.
        String out = HostJob.run(HostJobFiles.read("misc-cal-period-filter.json"));
        assertTrue(out.contains("""
            filter (bookdate >= '2023-12-01 00:00:00' AND bookdate <= '2023-12-31 00:00:00')
            selects [1,3]
            """), out);
    }

    @Test
    void nextAndCurrentPeriodsAndTheWriteOffDateBoundOfTheBooksFound() {
        // Cost account 501 on bookdate: the expected filter is the following month's full range,
        // selecting row 4, with no service call.
        String next = run("CalPeriodCustomComparePlugin", """
            [{"field": "costaccount.id", "filter": "costaccount.id = 501"}, {"field": "bookdate", "compareType": "1889913486189198336"}]""", false);
        assertTrue(next.contains("filter (bookdate >= '2024-02-01 00:00:00' AND bookdate <= '2024-02-29 00:00:00')\nselects [4]\n"), next);
        // Orgs 100 and 101 on writeoffdate with the service give the range plus the bookdate
        // bound; the dispatch lists accounts 501 and 502 with their writeoff period id and the
        // cal_costrecord_subentity bill type.
        String current = run("CalPeriodCustomComparePlugin", """
            [{"field": "calorg.id", "values": ["100", "101"]}, {"field": "writeoffdate", "compareType": "1889914094103231488"}]""", true);
        assertTrue(current.contains("""
            filter (writeoffdate >= '2024-01-01 00:00:00' AND writeoffdate <= '2024-01-31 00:00:00' AND bookdate >= '2024-01-03 00:00:00')
            dispatched fi/cal/WriteOffService/getMinBookdateByAccountPeriodId[[{"fieldname":"writeoffdate","writeoffperiodid":202401,"billtype":"cal_costrecord_subentity","accountids":[501,502]}]]
            selects [2]
            """), current);
        // CalWriteofPeriodCustomComparePlugin with account 502 yields the same range and bound.
        String writeOff = run("CalWriteofPeriodCustomComparePlugin", """
            [{"field": "costaccount.id", "filter": "costaccount.id = 502"}, {"field": "writeoffdate", "compareType": "1889913855992588288"}]""", true);
        assertTrue(writeOff.contains("""
            filter (writeoffdate >= '2024-01-01 00:00:00' AND writeoffdate <= '2024-01-31 00:00:00' AND bookdate >= '2024-01-03 00:00:00')
            """), writeOff);
    }

    @Test
    void booksInDifferentPeriodsAreRefusedAndNoBookSelectsNothing() {
        // Orgs 100 and 102 have books in different current periods, so a KDBizException is thrown.
        String mixed = run("CalPeriodCustomComparePlugin", """
            [{"field": "calorg.id", "values": ["100", "102"]}, {"field": "bookdate", "compareType": "1889914094103231488"}]""", false);
        assertTrue(mixed.contains("error kd.bos.exception.KDBizException: 所选组织的账簿当前期间不一致"), mixed);
        // Org 999 finds no book, so the filter selects nothing and the service is never
        // dispatched.
        String none = run("CalWriteofPeriodCustomComparePlugin", """
            [{"field": "calorg.id", "values": ["999"]}, {"field": "writeoffdate", "compareType": "1889914094103231488"}]""", true);
        assertTrue(none.contains("selects []\n") && !none.contains("dispatched"), none);
    }
}
