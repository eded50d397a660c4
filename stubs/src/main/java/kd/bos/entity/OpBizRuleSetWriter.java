// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Writes an entity's operation rule sets to the metadata tables (route sys.meta):
 * t_meta_opbizruleset (fid, fobjecttypeid = entity, fopbizrule = rule key) with one
 * t_meta_opbizrulesetentry row (fid, foperationkey) per operation the rule runs on.
 */
public class OpBizRuleSetWriter {
    private static final DBRoute META = DBRoute.of("sys.meta");

    /** Makes the rule run on exactly these operations of the entity (replacing its earlier set). */
    public static void saveOpBizRuleSet(String entityNumber, String ruleKey, List<String> operationKeys) {
        deleteOpBizRuleSet(entityNumber, ruleKey);
        String id = String.valueOf(DB.genLongId("t_meta_opbizruleset"));
        DB.execute(META, "insert into t_meta_opbizruleset (fid, fobjecttypeid, fopbizrule) values (?, ?, ?)",
                new Object[]{id, entityNumber, ruleKey});
        for (String operationKey : operationKeys) {
            DB.execute(META, "insert into t_meta_opbizrulesetentry (fid, foperationkey) values (?, ?)",
                    new Object[]{id, operationKey});
        }
    }

    /** Removes the rule's set from the entity. */
    public static void deleteOpBizRuleSet(String entityNumber, String ruleKey) {
        Object[] params = {entityNumber, ruleKey};
        DB.execute(META, "delete from t_meta_opbizrulesetentry where fid in (select fid from t_meta_opbizruleset"
                + " where fobjecttypeid = ? and fopbizrule = ?)", params);
        DB.execute(META, "delete from t_meta_opbizruleset where fobjecttypeid = ? and fopbizrule = ?", params);
    }
}
