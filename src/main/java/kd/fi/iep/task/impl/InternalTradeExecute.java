/*
 * Adds nothing of its own to GeneralExecute; the constructor hands the run context to the parent,
 * and the parent's behaviour is kept unchanged.
 */
package kd.fi.iep.task.impl;

import kd.fi.iep.task.IntellExecuteContext;

/**
 * Internal-trade pulls: pullacct on the relation account records and pullcf on the relation cash
 * flow records, run on the records the scheme selects as any other operation is.
 */
public class InternalTradeExecute extends GeneralExecute {

    public InternalTradeExecute(IntellExecuteContext ctx) {
        super(ctx);
    }
}
