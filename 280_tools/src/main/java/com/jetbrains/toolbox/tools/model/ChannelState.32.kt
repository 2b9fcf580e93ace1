package com.jetbrains.toolbox.tools.model

import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.tools.UninstallResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable

@Serializable
sealed interface ChannelState : State {

    interface Terminal

    interface Cancelable

    interface Measurable {
        val progress: ActionProgress
    }

    interface HoldsInstalledTool {
        val tool: InstalledTool
        val channel: Channel
    }

    sealed interface HasTargetBuild : ChannelState {
        val build: ToolBuild
    }

    sealed interface Configuring : ChannelState, HoldsInstalledTool {
        val pendingConfigurators: Configurators

        sealed interface Configurators {
           data object Uninitialized : Configurators

            data class Pending(val configurators: List<ToolConfigurator>): Configurators

            // Display name of the first pending configurator, if any
            val displayName: StateFlow<LocalizableString>?
                get() {
                    // Null both before initialization and when the pending list is empty, so this
                    // value alone cannot tell those two cases apart.
                    return when (this) {
                        Uninitialized -> null
                        is Pending -> {
                            this.configurators.firstOrNull()?.displayName
                        }
                    }
                }
        }
    }

    sealed interface PendingToolUpdate {
        val build: ToolBuild
        val reason: UninstallResult
    }

    interface RefreshingPendingUpdate : HasTargetBuild, HoldsInstalledTool, ChannelState

    sealed interface SupportRestart {
       /**
        * This resolves to the nested SupportRestart.State below, not the outer State that
        * ChannelState extends.
        */
       val restartState: State

        @Serializable
        sealed interface State {
            @Serializable
            data object Idle : State {
                override fun toString() = "Idle"
            }
            @Serializable
            data class ToolIsStopping(val force: Boolean = false) : State
            @Serializable
            data class FailedToStopTool(val force: Boolean) : State
        }
    }

    object Factory

    interface ModifiesInstallationDirectory
}
