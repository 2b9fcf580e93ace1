/*
 * Force-kills a process handle, then blocks until that process has exited.
 */
package com.jetbrains.toolbox

import java.util.function.Consumer

internal object ProcessKiller: Consumer<ProcessHandle> {

    override fun accept(handle: ProcessHandle) {
        handle.destroyForcibly()
        handle.onExit().join()
    }

}
