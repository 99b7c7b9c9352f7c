/*
 * Reports a job's outcome: success, and an error text.
 */
package com.galvedex.print.callback;

public interface PrintResultCallback {
    void printResult(boolean success, String error);
}
