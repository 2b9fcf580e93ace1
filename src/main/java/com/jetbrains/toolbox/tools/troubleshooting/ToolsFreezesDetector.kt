/*
 * Detector contract that emits sets of problem reports as a flow, where each report is either a
 * freeze, which also records a process id, or a crash; both kinds carry a channel id and a
 * nullable path to a process dump.
 */
package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.Flow
import okio.Path

interface ToolsFreezesDetector {
    val problemsFlow: Flow<Set<ProblemReport>>

    sealed interface ProblemReport {
        val channelId: ChannelId

        data class FreezeReport(
            val pid: Pid,
            override val channelId: ChannelId,
            val processDump: Path?
        ) : ProblemReport

        data class CrashReport(override val channelId: ChannelId, val processDump: Path?) : ProblemReport
    }
}
