/*
 * Stops an EntryManager's resources in order: two scope calls, then executor shutdown, each in
 * runCatching so a failure never skips later steps.
 */
package com.jetbrains.toolbox.http

import c.a.D0
import c.a.Dw

internal class ShutdownResources(private val entryManager: EntryManager) : () -> Unit {
    override fun invoke() {
        runCatching { D0.a(entryManager.getScope(), null, 1, null); }
        runCatching { Dw.a(entryManager.getWorkScope(), null, 1, null); }
        runCatching { entryManager.getExecutor().shutdown(); }
    }
}
