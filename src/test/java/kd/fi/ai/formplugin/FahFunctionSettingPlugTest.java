/*
 * Runs FahFunctionSettingPlug on the function settings page, backed by a SQL table of function
 * configs in which x1 has a guide URL and x2 an empty one. Clicking a func. tree node sets the
 * guide label to the link text when that function has a URL, and clears it when the URL is empty
 * or the function is unknown. Other nodes leave the label unchanged. Clicking the label opens the
 * current function's guide, and does nothing when there is none.
 */
package kd.fi.ai.formplugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The accounting function settings page: the guide link of the function clicked in the tree. */
class FahFunctionSettingPlugTest {

    /**
     * events is spliced into the event array; opening the page already sets the guide label to
     * empty text.
     */
    private static String run(String events) {
        return HostJob.run("""
            {"sql": {"t_fah_functionconfig": [{"fnumber": "x1", "furl": "/guide/x1.html"}, {"fnumber": "x2", "furl": ""}]},
             "form": {"formId": "ai_functionsetting", "plugins": ["kd.fi.ai.formplugin.FahFunctionSettingPlug"],
                      "controls": {"tvfunctions": "TreeView", "func_guide": "Label"},
                      "events": [""" + events + "]}}");
    }

    @Test
    void aFunctionWithAGuideShowsTheLinkWhichOpensTheGuide() {
        // Selects x1, then clicks the link.
        String out = run("""
            {"treeNodeClick": "tvfunctions", "nodeId": "func.x1"}, {"click": "func_guide"}""");
        assertTrue(out.contains("""
            open form ai_functionsetting
              ai_functionsetting: label func_guide text ""
            event {"treeNodeClick":"tvfunctions","nodeId":"func.x1"}
              ai_functionsetting: label func_guide text "查看指引"
            event {"click":"func_guide"}
              ai_functionsetting: open url /guide/x1.html
            """), out);
    }

    @Test
    void otherNodesClearOrKeepTheLinkAndAClickWithoutOneOpensNothing() {
        // A click before any selection opens nothing, and group.gl keeps x1's link. x2's empty URL
        // and the unknown func.none both clear the link, after which a click opens nothing.
        String out = run("""
            {"click": "func_guide"},
            {"treeNodeClick": "tvfunctions", "nodeId": "func.x1"}, {"treeNodeClick": "tvfunctions", "nodeId": "group.gl"},
            {"click": "func_guide"},
            {"treeNodeClick": "tvfunctions", "nodeId": "func.x2"}, {"click": "func_guide"},
            {"treeNodeClick": "tvfunctions", "nodeId": "func.none"}""");
        assertTrue(out.contains("""
            event {"click":"func_guide"}
            event {"treeNodeClick":"tvfunctions","nodeId":"func.x1"}
              ai_functionsetting: label func_guide text "查看指引"
            event {"treeNodeClick":"tvfunctions","nodeId":"group.gl"}
            event {"click":"func_guide"}
              ai_functionsetting: open url /guide/x1.html
            event {"treeNodeClick":"tvfunctions","nodeId":"func.x2"}
              ai_functionsetting: label func_guide text ""
            event {"click":"func_guide"}
            event {"treeNodeClick":"tvfunctions","nodeId":"func.none"}
              ai_functionsetting: label func_guide text ""
            """), out);
    }
}
