/*
 * Handles one result received from an IDE status channel and reports whether reading should
 * continue. A successful status updates the shared timeout and is forwarded to the outgoing
 * channel, paired with the process id.
 */
package com.jetbrains.toolbox.intellij

import com.intellij.station.comms.common.discovery.IdeStatus
import com.intellij.station.comms.services.IdeConnection
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.platform.tools.ToolId
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.SendChannel
import kotlin.jvm.internal.Ref

private class ToolStatusSender(
    private val timeoutDuration: Ref.ObjectRef<Duration>,
    private val channel: SendChannel<Pair<Pid, IntelliJDiscoveryStatusManager.Status>>,
    private val pid: Pid,
    private val toolId: ToolId,
    private val conn: IdeConnection,
) {
    suspend operator fun invoke(result: ChannelResult<IdeStatus>): Boolean {
        if (!result.isFailure) {
            val value = result.getOrThrow()
            // The timeout lives in a shared reference so the caller sees the new wait; for example
            // 5000 ms becomes a 5-second duration.
            timeoutDuration.element = value.untilNextStatusMS.toDuration(DurationUnit.MILLISECONDS)
            channel.send(
                pid to
                    IntelliJDiscoveryStatusManager.Status.Value(
                        ideStatus = value,
                        toolId = toolId,
                        buildNumber = BuildNumber(conn.toolVersion),
                    )
            )
        }

        // A channel closed with a cause rethrows that cause; a normal close returns false to stop
        // reading.
        if (result.isClosed) {
            val exceptionOrNull = result.exceptionOrNull()
            if (exceptionOrNull != null) {
                throw exceptionOrNull
            }
            return false
        }

        // A result that is a failure but not closed still returns true, so reading continues.
        return true
    }
}
