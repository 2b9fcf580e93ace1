package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.ChannelId

/**
 * Status is keyed by channel id, so channels of one tool are tracked separately; a null status
 * means the IDE gives none now (a connection to it is open, or it is being uninstalled).
 */
interface IntelliJStatusManager: ToolStatusManager<ChannelId, IntelliJStatusJson?> {
    companion object {
        /** Oldest IDE build whose status is supported. */
        val MinimumSupportedIdeForStatus = BuildNumber("233.3692")
    }
}
