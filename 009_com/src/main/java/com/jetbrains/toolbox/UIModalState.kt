/*
 * Models the app's modal UI states as a sealed interface, where Normal means no modal is open and
 * each other case carries the data its dialog needs. Because the interface is sealed, a when over
 * it must cover every case. Each case overrides toString with a short readable label.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface UIModalState {
    /**
     * Normal and MigrationTo2_0 are singleton objects, so equality checks against Normal, such as
     * the compareAndSet and != in UILicenseAgreementManager, compare the one instance.
     */
    object Normal : UIModalState {
        override fun toString(): String {
            return "Normal"
        }
    }

    class Progress(val message: String) : UIModalState {
        override fun toString(): String {
            return "Modal Action: $message"
        }
    }

    class LicenseAgreement(val toolAndItem: ToolAndItem) : UIModalState {
        override fun toString(): String {
            return "License Agreement for " + toolAndItem.tool.name
        }
    }

    /**
     * The feed type is written out in full because inside this interface the short name
     * LicenseAgreement refers to the nested class above.
     */
    class NewLicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.feed.LicenseAgreement, val toolName: String) : UIModalState {
        override fun toString(): String {
            return "License Agreement for $toolName"
        }
    }

    class FeedjetItem(val toolBuild: ToolBuild) : UIModalState {
        override fun toString(): String {
            return "Feedjet " + toolBuild.tool.applicationType + " " + toolBuild.build.id
        }
    }

    class CandidateEnterpriseConfig(val config: ToolboxEnterpriseMachineConfigSuggestion) : UIModalState {
        override fun toString(): String {
            return "Enterprise Join: " + config.config.tbeServerUrl
        }
    }

    object MigrationTo2_0: UIModalState {
        override fun toString(): String {
            return "Migrating tools to 2.0"
        }

    }
}
