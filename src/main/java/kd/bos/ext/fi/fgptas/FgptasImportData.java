/*
 * Import action that opens the usual import form with FgptasImportStartPlugin attached to adjust
 * it.
 */
package kd.bos.ext.fi.fgptas;

import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.listop.ImportData;

public class FgptasImportData extends ImportData {

    @Override
    public FormShowParameter createShowParameter() {
        FormShowParameter showParameter = super.createShowParameter();
        // Added by its fully qualified name, so renaming that class means changing this string.
        showParameter.addCustPlugin("kd.bos.ext.fi.fgptas.plugin.FgptasImportStartPlugin");
        return showParameter;
    }

}
