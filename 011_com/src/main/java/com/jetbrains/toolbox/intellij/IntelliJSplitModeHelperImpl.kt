/*
 * Works out which applications support remote development, and controls whether the "splitMode"
 * launch argument is set on a channel. `supportsRemoteDev` maps the available tools flow into a
 * StateFlow. It starts eagerly in the given scope and is empty until the first emission, so until
 * then every lookup counts as unsupported. Split mode is offered only when four checks pass: the
 * active account is internal, the tool has an IntelliJ extension, its build number is above "233",
 * and its application supports remote development.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.Channel
import com.jetbrains.toolbox.tools.model.EphemeralTool
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlin.collections.asSequence

class IntelliJSplitModeHelperImpl(
    private val accountManager: AccountManager,
    availableTools: StateFlow<AvailableTools>,
    coroutineScope: CoroutineScope
) : IntelliJSplitModeHelper {
    private val argName = "splitMode"

    /**
     * An application is marked true if any remote-development version of any of its versions
     * reports support; a null flag counts as false.
     */
    private val supportsRemoteDev: StateFlow<Map<ApplicationType, Boolean>> = availableTools.map { toolsMap ->
        toolsMap.tools.mapValues { (_, tool) ->
            tool.versions.asSequence().flatMap(SupportsRemoteDevelopment::supportsRemoteDevelopmentVersions).any {
                val serverInfo = it.supportsRemoteDevelopment
                serverInfo ?: false
            }
        }
    }.stateIn(coroutineScope, SharingStarted.Eagerly, emptyMap())

    override fun getSplitModeState(channel: Channel, tool: EphemeralTool): Boolean? {
        if (!isSplitModeAvailable(tool)) {
            return null
        }

        // Null means split mode is not offered; otherwise the state is just whether the argument
        // appears.
        return channel.launchArguments.contains(argName)
    }

    override fun setSplitModeState(channel: Channel, state: Boolean): Channel {
        // Existing copies are stripped before appending, so enabling leaves exactly one, e.g.
        // [splitMode, -x, splitMode] becomes [-x, splitMode]; disabling removes every copy.
        return if (state) {
            channel.copy(
                launchArguments = channel.launchArguments.getWithoutSplitMode() + argName
            )
        } else {
            channel.copy(launchArguments = channel.launchArguments.getWithoutSplitMode())
        }
    }

    private fun isSplitModeAvailable(tool: EphemeralTool): Boolean {
        val isInternal = accountManager.jba.activeAccount.value?.isInternal ?: false

        // Elvis binds tighter than &&, so the final "?: false" applies only to the map lookup for
        // a missing application.
        return isInternal
                && tool.intellijExtension != null
                && tool.buildNumber > BuildNumber("233")
                && supportsRemoteDev.value[ApplicationType(tool.toolId)] ?: false
    }

    private fun List<String>.getWithoutSplitMode() = this.filterNot { it == argName }
}
