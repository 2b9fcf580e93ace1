/*
 * Returns true for every state except ChannelState.ResettingSettings, so it turns false only while
 * settings are being reset.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

internal class TbeTestCommandExecutorExecuteResetSettingsPredicate : suspend (state: State) -> Boolean {
    override suspend fun invoke(state: State): Boolean {
        return state !is ChannelState.ResettingSettings
    }
}
