/*
 * Implements ProgressNotifier by passing info and warning messages to a logger, and ignores count
 * and progress updates.
 */
package com.jetbrains.toolbox

import org.tinylog.b.VX

class ConsoleLogger : ProgressNotifier {
    override fun setCount(count: Long) {}

    override suspend fun showInfo(message: String) {
        VX.j.b(message)
    }

    override suspend fun showWarning(message: String) {
        VX.j.d(message)
    }

    override fun updateProgress(progress: BuildInfo) {}
}
