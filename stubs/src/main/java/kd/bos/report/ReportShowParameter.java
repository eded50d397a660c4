// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** What a report form is opened with. */
public class ReportShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
}
