/*
 * Runs a host job that defines an invoice entity whose importdata operation uses FgptasImportData,
 * fires that operation from a list form and checks the printed trace. The expected lines show the
 * modal bos_import form opened with the bill form id and a start plug-in, three of its controls
 * hidden, keyfields preset to the number field and a tip set on a label.
 */
package kd.bos.ext.fi.fgptas;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.ext.fi.HostJob;

/** The import dialog of a tax invoice list. */
class FgptasImportDataTest {

    @Test
    void theImportDialogHidesTheTemplateChoicesAndKeysOnTheNumber() {
        String out = HostJob.run("""
            {"entities": {"fgptas_invoice": {"fields": {"number": "string"},
                              "operations": [{"key": "importdata", "type": "importdata",
                                              "formOperate": "kd.bos.ext.fi.fgptas.FgptasImportData"}]},
                          "bos_import": {"fields": {"keyfields": "string"}}},
             "form": {"formId": "fgptas_invoice_list", "kind": "list", "entity": "fgptas_invoice",
                      "events": [{"operation": "importdata"}]}}""");
        // The block must appear as one run in this order, so changing the order in which controls
        // are hidden or set breaks the match; the keyfields value carries a comma on both sides of
        // the field name.
        assertTrue(out.contains("""
              fgptas_invoice_list: show form bos_import (Modal) params {"billFormId":"fgptas_invoice"} plug-ins [kd.bos.ext.fi.fgptas.plugin.FgptasImportStartPlugin]
              bos_import: visible false usecustplabel
              bos_import: visible false usecustpvector
              bos_import: visible false keyfields
              bos_import: value keyfields = ",number,"
              bos_import: control metadata labelap1 {"tips":{"content":"您可以指定并下载导入模板。"}}
            """), out);
    }
}
