package com.jetbrains.toolbox.tools.troubleshooting

import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.flow.Flow

interface ToolsFreezesDetector {
    /**
     * Each emission is a whole set; equal reports collapse, since data classes compare by value.
     */
    val problemsFlow: Flow<Set<ProblemReport>>

    sealed interface ProblemReport {
        val channelId: ChannelId

        // The private constructor allows creation only inside this class.
        data class FreezeReport private constructor(
            val pid: Pid,
            override val channelId: ChannelId
        ) : ProblemReport

        data class CrashReport private constructor(override val channelId: ChannelId) : ProblemReport
    }
}
