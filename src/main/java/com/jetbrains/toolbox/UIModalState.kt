/*
 * Models which modal state the UI is in: normal, an unhandled error, progress, a license prompt, a
 * Feedjet item or an enterprise config candidate. Four of the six types override toString to give
 * a short readable label.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.tools.model.ToolBuild

sealed interface UIModalState {
    data object Normal: UIModalState
    data class UnhandledError(val error: Throwable) : UIModalState
    class Progress(val message: String) : UIModalState {
        override fun toString() = "Modal Action: $message"
    }

    /**
     * The model type is fully qualified because, inside this class, the bare name LicenseAgreement
     * would refer to the class itself.
     */
    class LicenseAgreement(val licenseAgreement: com.jetbrains.toolbox.tools.model.LicenseAgreement, val toolName: String) : UIModalState {
        override fun toString() = "License Agreement for $toolName"
    }

    class FeedjetItem(val toolBuild: ToolBuild, val channelId: String? = null) : UIModalState {
        override fun toString() = "Feedjet ${toolBuild.tool.toolId} ${toolBuild.build.id}"
    }

    class CandidateEnterpriseConfig(val configUrl: String, val cwmConnectionAfterJoin: Boolean = false) :
        UIModalState {
        override fun toString(): String {
            // The cwmConnectionAfterJoin flag only switches the label text here.
            return if (cwmConnectionAfterJoin) "Enterprise Join And Code With Me Connection: $configUrl" else "Enterprise Join: $configUrl"
        }
    }

}
