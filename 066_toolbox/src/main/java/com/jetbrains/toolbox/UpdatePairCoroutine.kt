package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ToolboxSettings

/**
 * Refreshes the state whenever a pair of settings is emitted; the pair itself is not used.
 */
internal class UpdatePairCoroutine(private val analytics: Analytics) {
    internal suspend operator fun invoke(p0: Pair<ToolboxSettings, ToolboxSettings>?) {
        analytics.refreshState()
    }
}
