// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Answers from the rows of the stand-in entity {@code host_orgtree} in the job file's data, each an
 * org and its parent: {"org": 101, "parent": 100}; the root has parent 0. One tree serves every
 * view type.
 */
public class OrgUnitServiceHelper {
    private static final String TREE = "host_orgtree";

    /** The org whose parent is 0 (the first such row); 0 when the tree is empty. */
    public static long getRootOrgId() {
        for (Map.Entry<Long, Long> e : parents().entrySet()) {
            if (e.getValue() == 0L) {
                return e.getKey();
            }
        }
        return 0L;
    }

    public static List<Long> getAllSubordinateOrgs(Long viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        return subordinates(orgIds, includeSelf);
    }

    /** The orgs below the given ones at any depth (each once, in tree order), and the given ones too with includeSelf. */
    private static List<Long> subordinates(List<Long> orgIds, boolean includeSelf) {
        Map<Long, Long> parents = parents();
        List<Long> result = new ArrayList<>();
        if (includeSelf) {
            for (Long id : orgIds) {
                if (!result.contains(id)) {
                    result.add(id);
                }
            }
        }
        List<Long> level = new ArrayList<>(orgIds);
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Map.Entry<Long, Long> e : parents.entrySet()) {
                if (level.contains(e.getValue()) && !result.contains(e.getKey()) && !orgIds.contains(e.getKey())) {
                    result.add(e.getKey());
                    next.add(e.getKey());
                }
            }
            level = next;
        }
        return result;
    }

    private static Map<Long, Long> parents() {
        Map<Long, Long> parents = new LinkedHashMap<>();
        try {
            EntityMetadataCache.getDataEntityType(TREE);
        } catch (KDBizException e) {
            return parents;
        }
        for (DynamicObject row : QueryServiceHelper.query(TREE, "org,parent", null)) {
            parents.put(row.getLong("org"), row.getLong("parent"));
        }
        return parents;
    }
}
