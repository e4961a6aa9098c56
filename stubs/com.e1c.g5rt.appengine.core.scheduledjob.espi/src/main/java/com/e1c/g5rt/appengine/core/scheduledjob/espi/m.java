// Stand-in for the host platform's class: the scheduled-job services of one application.
package com.e1c.g5rt.appengine.core.scheduledjob.espi;


/**
 * The scheduled-job services of one application: the results service and the control service.
 */
public final class m {

    private final c results;
    private final d control;

    public m(c results, d control) {
        this.results = results;
        this.control = control;
    }

    /**
     * The results service.
     */
    public c U() {
        return results;
    }

    /**
     * The control service.
     */
    public d V() {
        return control;
    }
}
