/*
 * Opens the ide_defvalueedit form with DefValueEditPlugin in a host job built by run, and checks
 * the printed combo items, field values, child panels shown in funcpanel and the data returned on
 * btnok. The custom params say which field type and property are edited, and the forms map gives
 * each child panel its values or plug-ins. RefusingPanel and DatePanel are put into the
 * ide_gettodayedit panel, so the OK click goes through their check and returnParameter.
 */
package kd.bos.ext.fi.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;
import kd.bos.metadata.entity.fielddefvalue.AbstractDefValueParamPlugIn;

/** The designer's default-value editor: a function is chosen, its panel filled, OK returns the value. */
public class DefValueEditPluginTest {

    /** A panel plug-in whose check fails. */
    public static class RefusingPanel extends AbstractDefValueParamPlugIn {
        /**
         * Appends the text that the form shows as a tip and returns false, so OK must neither
         * return data nor close.
         */
        @Override
        public boolean check(StringBuilder message) {
            message.append("Pick a date first");
            return false;
        }

        @Override
        public Object returnParameter() {
            return null;
        }
    }

    /** A panel plug-in that gives its parameter. */
    public static class DatePanel extends AbstractDefValueParamPlugIn {
        @Override
        public boolean check(StringBuilder message) {
            return true;
        }

        @Override
        public Object returnParameter() {
            // A fixed JSON text that comes back as the design's FuncParameter.
            return "{\"date\":\"2024-01-31\"}";
        }
    }

    /**
     * customParams and forms are inserted as JSON objects and events as the items of the events
     * array, so an empty string means no events.
     */
    private static String run(String customParams, String forms, String events) {
        return HostJob.run("""
            {"entities": {"ide_defvalueedit": {"fields": {"funclist": {"type": "combo"}}},
                          "ide_getnowedit": {"fields": {"defaultvalue": "string"}},
                          "ide_getbasedataedit": {"fields": {"defaultvalue": "string"}},
                          "bos_func_todate": {"fields": {"defaultvalue": "string"}}},
             "form": {"formId": "ide_defvalueedit", "plugins": ["kd.bos.ext.fi.plugin.DefValueEditPlugin"],
                      "controls": {"btnok": "Button"}, "customParams": %s, "forms": %s, "events": [%s]}}"""
                .formatted(customParams, forms, events));
    }

    @Test
    void aChosenDateFunctionReturnsItsDesignWithTheFunctionsCaption() {
        // For a DateTimeField the combo offers getNow and toDate and starts on getNow. Choosing
        // toDate closes the old panel and shows bos_func_todate with the context and the function
        // type.
        String out = run("""
            {"context": [{"_Type_": "DateTimeField"}], "itemId": "f1", "metaType": "DateTimeField", "propertyName": "DefValueDesign"}""",
                "{\"bos_func_todate\": {\"values\": {\"defaultvalue\": \"2024-01-31 08:00\"}}}",
                "{\"propertyChanged\": \"funclist\", \"value\": \"toDate\"}, {\"click\": \"btnok\"}");
        assertTrue(out.contains("""
              ide_defvalueedit: combo funclist items [getNow 获取当前日期时间, toDate 获取日期时间]
              ide_defvalueedit: value funclist = "getNow"
            """), out);
        assertTrue(out.contains("""
            event {"propertyChanged":"funclist","value":"toDate"}
              ide_defvalueedit: value funclist = "toDate"
              ide_defvalueedit: client action closeWindow {"pageId":"page3"}
              ide_defvalueedit: show form bos_func_todate (InContainer in funcpanel) params {"Context":[{"_Type_":"DateTimeField"}],"FuncType":"toDate","formLayoutScheme":null} plug-ins [kd.bos.designer.func.DateTimeDefValueParamPlugIn]
            """), out);
        // OK returns a DefValueDesign whose FuncParameter is the panel's defaultvalue, and the
        // alias 获取日期时间 is the chosen item's caption.
        assertTrue(out.contains("""
            event {"click":"btnok"}
              ide_defvalueedit: return data to parent {"alias":"获取日期时间","itemId":"f1","metaType":"DateTimeField","propertyName":"DefValueDesign","value":{"FuncParameter":"2024-01-31 08:00","FuncType":"toDate","_Type_":"DefValueDesign"}}
              ide_defvalueedit: close
            """), out);
    }

    @Test
    void aPlainPropertyGetsThePanelsValueAndAGivenDesignPicksItsFunction() {
        // With propertyName DefaultValue, the panel's value "100" is returned as it is, not
        // wrapped in a design, and no alias is sent.
        String plain = run("""
            {"context": [{"_Type_": "BasedataField"}], "itemId": "f2", "metaType": "BasedataField", "propertyName": "DefaultValue"}""",
                "{\"ide_getbasedataedit\": {\"values\": {\"defaultvalue\": \"100\"}}}", "{\"click\": \"btnok\"}");
        assertTrue(plain.contains("return data to parent {\"itemId\":\"f2\",\"metaType\":\"BasedataField\",\"propertyName\":\"DefaultValue\",\"value\":\"100\"}"), plain);
        // A given design value selects toDate when the form opens and reaches the panel inside the
        // context entry under DefValueDesign.
        String given = run("""
            {"context": [{"_Type_": "DateField"}], "value": {"FuncType": "toDate", "FuncParameter": "x"}, "propertyName": "DefValueDesign"}""",
                "{}", "");
        assertTrue(given.contains("""
              ide_defvalueedit: value funclist = "toDate"
            """), given);
        assertTrue(given.contains("""
              ide_defvalueedit: show form bos_func_todate (InContainer in funcpanel) params {"Context":[{"DefValueDesign":{"FuncParameter":"x","FuncType":"toDate"},"_Type_":"DateField"}],"FuncType":"toDate","formLayoutScheme":null}"""), given);
    }

    @Test
    void thePanelPlugInChecksTheInputAndGivesTheParameter() {
        String params = "{\"context\": [{\"_Type_\": \"DateField\"}], \"propertyName\": \"DefValueDesign\"}";
        // ide_gettodayedit is the panel a DateField opens with, as the getToday in the later
        // result shows, and here it runs RefusingPanel.
        String refused = run(params, "{\"ide_gettodayedit\": {\"plugins\": [\"kd.bos.ext.fi.plugin.DefValueEditPluginTest$RefusingPanel\"]}}",
                "{\"click\": \"btnok\"}");
        assertTrue(refused.contains("event {\"click\":\"btnok\"}\n  ide_defvalueedit: tip Pick a date first\n"), refused);
        assertFalse(refused.contains("return data") || refused.contains("ide_defvalueedit: close\n"), refused);
        String given = run(params, "{\"ide_gettodayedit\": {\"plugins\": [\"kd.bos.ext.fi.plugin.DefValueEditPluginTest$DatePanel\"]}}",
                "{\"click\": \"btnok\"}");
        // The string from returnParameter becomes FuncParameter as an escaped string, and
        // getToday's caption 获取当前日期 becomes the alias.
        assertTrue(given.contains("\"value\":{\"FuncParameter\":\"{\\\"date\\\":\\\"2024-01-31\\\"}\",\"FuncType\":\"getToday\",\"_Type_\":\"DefValueDesign\"}"), given);
        assertTrue(given.contains("\"alias\":\"获取当前日期\""), given);
    }

    @Test
    void withoutContextOrFunctionsNothingOpens() {
        // Neither a missing context nor a TextField context fills the combo or shows a panel.
        String noContext = run("{}", "{}", "");
        String text = run("{\"context\": [{\"_Type_\": \"TextField\"}]}", "{}", "");
        for (String out : new String[] {noContext, text}) {
            assertFalse(out.contains("combo") || out.contains("show form"), out);
        }
    }
}
