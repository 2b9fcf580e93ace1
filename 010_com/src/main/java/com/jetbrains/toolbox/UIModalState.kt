/*
 * Exclusive states of the modal layer: Normal means no modal, and each other state carries what
 * its modal shows, with toString giving a readable label.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.tools.model.ToolBuild

internal sealed interface UIModalState {
    data object Normal : UIModalState
    /**
     * Only Normal is a data object, so two other states with equal fields are still unequal, which
     * matters to any equality-based compareAndSet on the state.
     */
    class Progress(val message: String) : UIModalState {
        override fun toString() = "Modal Action: $message"
    }

    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) : UIModalState {
        override fun toString() = "License Agreement for $toolName"
    }

    class FeedjetItem(val toolBuild: ToolBuild) : UIModalState {
        override fun toString() = "Feedjet ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    class CandidateEnterpriseConfig(
        val config: ToolboxEnterpriseMachineConfigSuggestion
    ) : UIModalState {
        override fun toString(): String {
            return "Enterprise Join: ${config.config.tbeServerUrl}"
        }
    }
}
