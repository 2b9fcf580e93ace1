/*
 * Defines the closed set of modal states as a sealed interface, so a `when` expression over it
 * must handle every variant. Each class variant carries its payload and overrides toString with a
 * readable label, while the data variants use their generated toString.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface UIModalState {
    data object Normal : UIModalState

    class Progress(val message: String) : UIModalState {
        override fun toString(): String {
            return "Modal Action: $message"
        }
    }

    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.tools.model.LicenseAgreement, val toolName: String) : UIModalState {
        override fun toString(): String {
            return "License Agreement for $toolName"
        }
    }

    /**
     * feedjetBuilds and channelId default to null and do not appear in the label, which uses only
     * the tool id and the build id.
     */
    class FeedjetItem(val toolBuild: ToolBuild, val feedjetBuilds: FeedjetBuilds? = null, val channelId: String? = null) : UIModalState {
        override fun toString(): String {
            return "Feedjet ${toolBuild.tool.toolId} ${toolBuild.build.id}"
        }
    }

    /**
     * For example, configUrl "x" with cwmConnectionAfterJoin true gives "Enterprise Join And Code
     * With Me Connection: x".
     */
    class CandidateEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean = false) : UIModalState {
        override fun toString(): String {
            return if (cwmConnectionAfterJoin) "Enterprise Join And Code With Me Connection: $configUrl" else "Enterprise Join: $configUrl"
        }
    }

    /**
     * As a data class, equality compares the wrapped Throwable, which uses identity unless the
     * exception overrides equals.
     */
    data class UnhandledError(val error: Throwable) : UIModalState
}
