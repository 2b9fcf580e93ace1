/*
 * Looks up an environment of this provider by id and waits for its raw interfaces. It then answers
 * tool requests over the environment's RPC client. Each public method parses the hint into a set
 * of search rules and builds a RemoteIntellijToolBuildQuery. It then either lists the matching
 * builds as "productCode-buildNumber" strings or installs the latest available match. An unknown
 * environment yields an empty list or false, not an exception, and installs on one instance are
 * serialized by a shared mutex.
 */
package com.jetbrains.toolbox.gateway.pluginImpl

import com.jetbrains.toolbox.api.remoteDev.connection.RemoteToolsHelper
import com.jetbrains.toolbox.common.coroutines.flow.firstNotNull
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.DevEnvironmentProviderId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.impl.RemoteIntellijToolBuildQuery
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.tools.ToolSearchRule
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

class RemoteToolsHelperImpl(
    private val toolId: DevEnvironmentProviderId,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val toolHintParser: ToolHintParser,
    private val ciScope: CoroutineScope
) : RemoteToolsHelper {

    // Serializes remote tool installations.
    private val installMutex = Mutex()

    /**
     * Combines toolId with the given id to find the environment, and returns null when none is
     * found. Otherwise it suspends on the environment's rawInterfaces flow until firstNotNull
     * yields a value.
     */
    private suspend fun getRawInterfaces(environmentId: String): RawInterfaces? {
        val environment = with(DevEnvironmentManagerExtensions) {
            devEnvironmentManager.findEnvironment(DevEnvironmentId(toolId, environmentId))
        }
        return environment?.rawInterfaces?.let { stateFlow ->
            stateFlow.firstNotNull()
        }
    }

    override suspend fun getAvailableRemoteTools(environmentId: String, hint: String): List<String> {
        Logger.info("Received request to get available remote tools for environment $environmentId, hint: $hint")

        val rawInterfaces = getRawInterfaces(environmentId)

        if (rawInterfaces == null) {
            Logger.error("Couldn't list available remote tools because the environment $environmentId doesn't exist")
            return listOf()
        }

        // A fresh query wrapper is built from the environment's RPC client on every call, so
        // nothing is cached between requests.
        val query = RemoteIntellijToolBuildQuery(rawInterfaces.rawRpcClient.withService<IntellijToolBuildQueryService>())
        // Converting to a set drops duplicate rules parsed from the hint.
        val rules = toolHintParser.parse(hint).toSet()

        Logger.debug { "Requested available tools query:\n${dumpRules(rules)}" }

        // Each build becomes productCode plus "-" plus buildNumber, so product code "AB" with
        // build "123.4" gives "AB-123.4".
        return query.findAvailableTools(rules).map { it.productCode + "-" + it.buildNumber }
    }

    override suspend fun getInstalledRemoteTools(environmentId: String, hint: String): List<String> {
        Logger.info("Received request to get installed remote tools for environment $environmentId, hint: $hint")

        val rawInterfaces = getRawInterfaces(environmentId)

        if (rawInterfaces == null) {
            Logger.error("Couldn't list installed remote tools because the environment $environmentId doesn't exist")
            return listOf()
        }

        val query = RemoteIntellijToolBuildQuery(rawInterfaces.rawRpcClient.withService<IntellijToolBuildQueryService>())
        val rules = toolHintParser.parse(hint).toSet()

        Logger.debug { "Requested installed tools query:\n${dumpRules(rules)}" }

        // Uses the same "productCode-buildNumber" format as the available-tools list, so entries
        // from both lists can be compared directly.
        return query.findInstalledTools(rules).map { it.productCode + "-" + it.buildNumber }
    }

    override suspend fun installRemoteTool(environmentId: String, hint: String): Boolean {
        Logger.info("Received request to install remote tool in environment $environmentId, hint: $hint")

        val rawInterfaces = getRawInterfaces(environmentId)

        if (rawInterfaces == null) {
            Logger.error("Couldn't install remote tool because the environment $environmentId doesn't exist")
            return false
        }

        val query = RemoteIntellijToolBuildQuery(rawInterfaces.rawRpcClient.withService<IntellijToolBuildQueryService>())
        val rules = toolHintParser.parse(hint).toSet()

        Logger.debug { "Requested tool installation by query:\n${dumpRules(rules)}" }

        // The `?: let` block returns false from installRemoteTool itself when no available build
        // matches the rules.
        val tool = query.findLatestAvailableTool(rules) ?: let {
            Logger.error("Couldn't find latest build of available tool $environmentId, hint: $hint")
            return false
        }

        Logger.info("Trying to install tool ${tool.productCode}-${tool.buildNumber} in environment: $environmentId")

        // The tool state manager is obtained with ciScope before the lock is taken. Only the
        // installed check and the install run under the mutex.
        val toolStateManager = rawInterfaces.getToolStateManager(ciScope)

        // Holding the lock makes check-then-install one step for concurrent calls on this
        // instance. A second request for the same build waits, then finds the build installed and
        // returns true.
        return installMutex.withLock {
            // The build counts as not installed when the state value is null or its first
            // component is null.
            val installedTool =
                toolStateManager.getInstalledTool(tool.toolId, tool.versionName, tool.buildNumber).value?.first

            // Install only if it's not already installed
            if (installedTool == null) {
                val result = try {
                    toolStateManager.install(tool.toolId, tool.versionName, tool.buildNumber, true)
                    Result.success(Unit)
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that coroutine cancellation propagates instead
                    // of being logged and reported as a failed install.
                    throw e
                } catch (e: Throwable) {
                    Result.failure(e)
                }
                result.exceptionOrNull()?.let {
                    Logger.error(it, "Failed to install remote tool in environment $environmentId, hint: $hint")
                    // This non-local return exits installRemoteTool with false, and withLock still
                    // releases the mutex on the way out.
                    return false
                }
                true
            } else {
                Logger.info("Tool ${tool.productCode}-${tool.buildNumber} is already installed in environment $environmentId")
                true
            }
        }
    }

    /**
     * Puts each rule on its own line prefixed by " -". It is called only inside Logger.debug
     * lambdas.
     */
    private fun dumpRules(rules: Set<ToolSearchRule>): String =
        rules.joinToString(separator = "\n") { " -${it.toPrettyString()}" }
}
