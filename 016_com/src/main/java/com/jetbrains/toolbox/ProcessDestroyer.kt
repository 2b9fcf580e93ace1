/*
 * Forcibly kills the given process, then blocks until it has exited.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

object ProcessDestroyer : Consumer<ProcessHandle> {

    override fun accept(it: ProcessHandle) {
        it.destroyForcibly()
        // Waiting here means the process is already gone when accept returns.
        it.onExit().join()
    }
}
