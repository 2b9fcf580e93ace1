/*
 * Defines the closed set of modal states the UI can be in. Normal means no modal, and each other
 * variant carries the data its dialog needs. The toString overrides give readable labels, so
 * Progress("Updating") prints "Modal Action: Updating".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface UIModalState {
    data object Normal : UIModalState
    class Progress(val message: String) : UIModalState {
        override fun toString(): String = "Modal Action: ${this.message}"
    }

    class FeedjetItem(val toolBuild: ToolBuild) : UIModalState {
        override fun toString(): String = "Feedjet ${toolBuild.tool.applicationType} ${toolBuild.build.id}"
    }

    /**
     * Inside this interface the simple name LicenseAgreement means this nested class, so the
     * feed's agreement type has to be fully qualified.
     */
    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) :
        UIModalState {
        override fun toString(): String = "License Agreement for $toolName"
    }

    class CandidateEnterpriseConfig(val config: ToolboxEnterpriseMachineConfigSuggestion) : UIModalState {
        override fun toString(): String = "Enterprise Join: ${config.config.tbeServerUrl}"
    }
}
