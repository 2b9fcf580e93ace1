/*
 * Stores a split-mode switch for a tool channel as a splitMode entry in the channel's launch
 * arguments. Reading the switch first checks that split mode is available: the active account must
 * be internal, the tool must have an IntelliJ extension and a build above 233, and the tools
 * catalog must list a build that supports remote development. When split mode is unavailable, the
 * state is null rather than false. Writing the switch returns a changed copy of the channel and
 * skips the availability check.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import kotlinx.coroutines.CoroutineScope

internal class IntelliJSplitModeHelperImpl(
    private val accountManager: AccountManager,
    private val availableTools: AvailableToolsFacade,
    coroutineScope: CoroutineScope
) : IntelliJSplitModeHelper {
    private val argName = "splitMode"

    override suspend fun getSplitModeState(channel: Channel, tool: EphemeralTool) =
        if (!isSplitModeAvailable(tool))
            null
        else {
            channel.launchArguments.contains(argName)
        }

    override fun setSplitModeState(channel: Channel, state: Boolean): Channel {
        return if (state) {
            // Every existing splitMode entry is removed before one is appended, so the entry
            // appears exactly once; for example, [a, splitMode, splitMode] becomes [a, splitMode].
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments) + argName)
        } else {
            channel.copy(launchArguments = getWithoutSplitMode(channel.launchArguments))
        }
    }

    private suspend fun isSplitModeAvailable(tool: EphemeralTool): Boolean {
        // The catalog query in supportsRemoteDev runs only after the account, extension and build
        // checks have all passed.
        if (
            accountManager.jba.activeAccount.value?.isInternal == true &&
            tool.intellijExtension != null &&
            tool.buildNumber > BuildNumber("233")
        ) {
            return tool.supportsRemoteDev()
        }
        return false
    }

    private suspend fun EphemeralTool.supportsRemoteDev(): Boolean {
        val versions = availableTools.tools.queryToolOrNull(
            ToolPredicate.ByToolId(toolId)
        ) ?: return false
        // Returns true as soon as any build of any version reports true; a null flag counts as
        // unsupported.
        return versions.versions.any { item ->
            item.builds.any { remoteDevAvailableForBuild ->
                remoteDevAvailableForBuild.supportsRemoteDevelopment == true
            }
        }
    }

    private fun getWithoutSplitMode(withoutSplitMode: List<String>): List<String> =
        withoutSplitMode.filterNot { it == argName }
}
