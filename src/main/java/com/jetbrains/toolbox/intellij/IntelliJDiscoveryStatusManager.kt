/*
 * Defines a status manager keyed by process id. Each status is either an observed IDE status or a
 * timeout, and both carry a tool id and build number.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.discovery.IdeStatus
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolStatusManager

interface IntelliJDiscoveryStatusManager : ToolStatusManager<Pid, IntelliJDiscoveryStatusManager.Status> {
    sealed interface Status {
        data class Value(
            val value: IdeStatus,
            val toolId: ToolId,
            val buildNumber: BuildNumber
        ) : Status

        /**
         * Its fields are private, so callers can detect the timeout case but cannot read its tool
         * or build.
         */
        data class Timeout(
            private val toolId: ToolId,
            private val buildNumber: BuildNumber
        ) : Status
    }
}
