/*
 * Callback interface whose single method receives a StatReporter instance.
 */
package com.pelnotec.xinstall.listener;

import com.pelnotec.xinstall.internal.net.StatReporter;

public interface DomainListener {
    void onDomainResult(StatReporter reporter);
}
