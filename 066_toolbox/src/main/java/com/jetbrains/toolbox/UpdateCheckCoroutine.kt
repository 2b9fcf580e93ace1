package com.jetbrains.toolbox

/**
 * Refreshes the state on every emitted event.
 */
internal class UpdateCheckCoroutine(private val analytics: Analytics) {
    internal suspend operator fun invoke(p0: Unit) {
        analytics.refreshState()
    }
}
