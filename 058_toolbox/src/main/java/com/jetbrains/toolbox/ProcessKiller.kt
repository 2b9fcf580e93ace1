/*
 * Forcibly terminates the given process handle, then blocks until its exit future completes.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller : Consumer<ProcessHandle> {
    override fun accept(t: ProcessHandle) {
        t.destroyForcibly()
        t.onExit().join()
    }
}
