/*
 * Closed set of three automation modes; the enum itself carries no fields or behaviour.
 */
package net.ixlatia.metrading.core;

public enum AutomationMode {
    DISABLED,
    STOCK_KEEPING,
    CONTINUOUS
}
