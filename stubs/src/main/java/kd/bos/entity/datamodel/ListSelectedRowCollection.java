// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

/** The rows selected in a list. */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;
}
