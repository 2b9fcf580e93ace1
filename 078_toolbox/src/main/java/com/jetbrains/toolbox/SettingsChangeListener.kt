/*
 * Whenever invoked, it dispatches an update check tagged CHANNEL_SETTINGS_UPDATED. The passed
 * installation is not read.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class SettingsChangeListener(private val updateChecker: UpdateChecker) :
    Function1<ChannelInstallation, Unit> {
    override fun invoke(local: ChannelInstallation) {
        updateChecker.dispatchCheck(CheckReason.CHANNEL_SETTINGS_UPDATED)
    }
}
