package com.galvedex.print.status;

/**
 * What PrinterStatusManager's listeners list holds.
 */
public interface StatusListener {
}
