// Stand-in of the host platform: only what this project calls, written from its callers.
package kd.bos.service;

/** The time values a filter may name (today, this month); FilterBuilder is given one. */
public class TimeService {
}
