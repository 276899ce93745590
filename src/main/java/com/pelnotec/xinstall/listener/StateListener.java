/*
 * Callback carrying an integer operation code and whether it succeeded.
 */
package com.pelnotec.xinstall.listener;

public interface StateListener {
    void onStateChanged(int operation, boolean success);
}
