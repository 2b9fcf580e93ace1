/*
 * Forcibly ends a process and blocks until it has exited.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller : Consumer<ProcessHandle> {

    override fun accept(target: ProcessHandle) {
        target.destroyForcibly()
        target.onExit().join()
    }
}
