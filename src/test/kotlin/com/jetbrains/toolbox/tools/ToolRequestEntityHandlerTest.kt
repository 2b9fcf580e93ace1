/*
 * Checks that ToolRequestEntityHandler, running over a Rhizome kernel, acts on launch and update
 * requests written to the database and leaves alone an update that is already in progress. Two
 * fakes record each call as a string in an unbounded channel: update on ToolStateManager and
 * launchTool on ToolProcessManager. Every other member throws. The test first writes an
 * in-progress update, then a tool with a launching request and a requested update. It expects
 * exactly one launch call and one update call, in any order. It then waits for the requested
 * update entity to disappear and, after a quiet period, checks that no more calls arrived and that
 * the in-progress request is unchanged.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.rhizomedb.exists
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.interop.ProcessOutputHandler
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.platform.tools.entities.InstalledToolEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInfoEntity
import com.jetbrains.toolbox.platform.tools.entities.ToolInstallationId
import com.jetbrains.toolbox.platform.tools.entities.ToolProgressEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.SkippedToolUpdateEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolDownloadLocalRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.mutating.requests.ToolUninstallRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolLaunchRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolRestartRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShowLogsRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolShutdownRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity
import com.jetbrains.toolbox.platform.tools.entities.requests.ToolUpdateRequestEntity.UpdateStatus
import com.jetbrains.toolbox.rhizome.withInitializedKernel
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess
import fleet.kernel.change
import fleet.kernel.waitFor
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ToolRequestEntityHandlerTest {
  @Test
  fun `launch and pending update requests are carried out, an update in progress is left alone`() = runBlocking {
    // These are the entity types registered with the kernel; every entity created below comes from
    // one of them.
    val types = listOf(
      ToolInfoEntity, ToolProgressEntity, InstalledToolEntity, ToolLaunchRequestEntity, ToolUpdateRequestEntity,
      ToolShowLogsRequestEntity, ToolShutdownRequestEntity, SkippedToolUpdateEntity, ToolUninstallRequestEntity,
      ToolDownloadLocalRequestEntity, ToolRestartRequestEntity,
    )
    // The kernel stores its data in a fresh temporary directory and uses the system clock.
    withInitializedKernel(types, Files.createTempDirectory("rhizome"), Clock.System) {
      // An unlimited channel never suspends send, so the fakes cannot block the handler while the
      // test is not yet receiving.
      val calls = Channel<String>(Channel.UNLIMITED)
      val toolStateManager = object : ToolStateManager by unused() {
        override suspend fun update(channelId: ChannelId) {
          calls.send("update ${channelId.value}")
        }
      }
      val toolProcessManager = object : ToolProcessManager by unused() {
        override suspend fun launchTool(
          channelId: ChannelId, toolId: ToolId, projectId: ProjectId?, arguments: List<String>?, runAsMode: RunAsMode?,
          confirm: Boolean?, outputHandler: ProcessOutputHandler?, errorHandler: ProcessOutputHandler?, toolParameters: ToolParameters?,
        ): ToolProcess? {
          calls.send("launch ${channelId.value} ${toolId.value}")
          // Returning no process is enough here; the test checks only that the launch was
          // requested.
          return null
        }
      }
      // The handler gets this launched coroutine as its scope, so its work runs as children of
      // this job and the cancelAndJoin at the end stops it.
      val handler = launch {
        ToolRequestEntityHandler(toolStateManager, toolProcessManager, unused(), unused(), ToolRestartHelper(toolStateManager, unused()), this)
      }

      // The timeout is 10_000 ms and covers both writes, the expected calls and the quiet-period
      // check.
      withTimeout(10_000) {
        // An update already under way (the sync writes its progress) asks for nothing.
        val inProgress = change {
          // This tool has installation id "updating", separate from "channel-1", so any call about
          // it would show up as a third string.
          val updating = ToolInfoEntity.new(ToolInstallationId("updating"), ToolId("ide"), "IDE", "2025.1", BuildNumber("251.1"), null, null)
          ToolUpdateRequestEntity.new(updating, ToolProgressEntity.new(trl("Updating…")), UpdateStatus.IN_PROGRESS, null)
        }
        // One transaction creates the tool, its launching request and a requested update, so the
        // handler sees all three together.
        val update = change {
          val tool = ToolInfoEntity.new(ToolInstallationId("channel-1"), ToolId("ide"), "IDE", "2025.1", BuildNumber("251.1"), null, null)
          ToolLaunchRequestEntity.new(tool, ToolLaunchRequestEntity.Status.LAUNCHING)
          ToolUpdateRequestEntity.requestUpdate(tool)
        }

        // A set makes the order of the two calls irrelevant; a duplicate call would shrink the set
        // to one element and fail the comparison.
        val received = setOf(calls.receive(), calls.receive())
        assertEquals(setOf("launch channel-1 ide", "update channel-1"), received)
        // waitFor suspends until the requested update entity no longer exists.
        waitFor { !update.exists() }
        // The pause gives the handler time to make any extra call before the channel is checked
        // for emptiness.
        delay(500)
        assertTrue(calls.isEmpty, "nothing else is asked for")
        // The entity is read inside a change block and must still exist with status IN_PROGRESS.
        assertTrue(change { inProgress.exists() && inProgress.updateStatus == UpdateStatus.IN_PROGRESS })
      }
      // The handler is stopped before the kernel scope closes.
      handler.cancelAndJoin()
    }
  }
}

/** Stands in for the members this path never calls: a call fails. */
private inline fun <reified T : Any> unused(): T =
  Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
    throw UnsupportedOperationException("${T::class.simpleName}.${method.name} is not on this path")
  } as T
