/*
 * Keeps the daemon's IntelliJ open methods in step with installed tool channels. For each daemon
 * client holder, every switch to Connected starts the private createOpenMethods, and collectLatest
 * cancels the previous run. That run follows the tool model and starts one watcher per newly seen
 * installed channel. Each watcher upserts an open method whenever its derived request or icon
 * changes, stores the icon under the returned id, and deletes the method when the channel ends.
 */
package com.jetbrains.toolbox.workspace.workers

import com.jetbrains.app.daemon.endpoints.intellij.client.DaemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.client.daemonIntellijApi
import com.jetbrains.app.daemon.endpoints.intellij.shared.model.IntellijOpenMethodUpsertRequest
import com.jetbrains.app.daemon.endpoints.workspaces.client.DaemonWorkspacesApi
import com.jetbrains.app.daemon.endpoints.workspaces.client.daemonWorkspacesApi
import com.jetbrains.toolbox.platform.workspace.OpenMethodId
import com.jetbrains.daemon.client.DaemonConnectionState
import com.jetbrains.toolbox.intellij.intellijExtension
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.daemon.DaemonClientHolder
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.workspace.workers.entity.OpenMethodIconEntity
import fleet.kernel.change
import fleet.kernel.rete.each
import fleet.kernel.rete.launchOnEach
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flattenConcat
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

fun CoroutineScope.createOpenMethods(toolManager: ToolManager): Job = launch {
    // A separate collector runs for each DaemonClientHolder matched by each, using that holder's
    // own daemon client.
    launchOnEach(each(DaemonClientHolder)) { holder ->
        holder.daemonClient.connectionState.filterIsInstance<DaemonConnectionState.Connected>().collectLatest {
            createOpenMethods(
                toolManager,
                intellijApi = holder.daemonClient.daemonIntellijApi(),
                workspacesApi = holder.daemonClient.daemonWorkspacesApi()
            )
        }
    }
}

private suspend fun createOpenMethods(
    toolManager: ToolManager,
    intellijApi: DaemonIntellijApi,
    workspacesApi: DaemonWorkspacesApi
) = coroutineScope {
    // Holds the id of every channel already given a watcher; add returns false for duplicates, so
    // later model emissions listing the same channel do not start a second watcher in this run.
    val selfId = LinkedHashSet<ChannelId>()
    // Each model emission becomes a flow of installed channel keys, and flattenConcat emits them
    // in order.
    toolManager.model.map { models ->
        models.filter { (_, state) ->
            state.tool is InstalledTool
        }.keys.asFlow()
    }.flattenConcat().filter<ChannelId> { selfId.add(it) }.collect { channelId ->
        // each installed channel gets a single watcher
        launch {
            // A channel without a state flow gets no watcher.
            val watchChannel = toolManager.channelState[channelId] ?: return@launch
            var openMethodId: String? = null

            // Stops at the first Terminal state; mapNotNull skips states lacking an installed
            // tool, default launch command, resolvable path or product code.
            watchChannel.takeWhile { it !is ChannelState.Terminal }.mapNotNull { channel ->
                val tool = channel.tool as? InstalledTool ?: return@mapNotNull null
                val toolPath = tool.launchCommandDefault ?: return@mapNotNull null
                val resolvedToolPath = channel.channel.installationDirectory.resolve(toolPath) ?: return@mapNotNull null

                val productCode = tool.intellijExtension?.productCode ?: return@mapNotNull null

                IntellijOpenMethodUpsertRequest {
                    toolName = "${tool.toolName} ${tool.versionName}"
                    this.toolPath = resolvedToolPath.toString()
                    this.productCode = productCode.value
                } to tool.icon

            }.distinctUntilChanged().collectLatest { p ->
                val openMethodIcon = p.second
                // The latest returned id is kept so the final delete targets it.
                val resp = intellijApi.upsertOpenMethod(p.first).also { openMethodId = it.id }
                if (openMethodIcon != null) {
                    change {
                        // Uuid.parse throws if the response id is not UUID text.
                        OpenMethodIconEntity.upsert(OpenMethodId(Uuid.parse(resp.id)), openMethodIcon)
                    }
                }
            }

            // the channel reached a terminal state: drop its open method
            openMethodId?.let {
                // Runs after the state flow ends, and is skipped if no upsert ever returned an id.
                workspacesApi.deleteOpenMethod(it)
            }
        }
    }
}
