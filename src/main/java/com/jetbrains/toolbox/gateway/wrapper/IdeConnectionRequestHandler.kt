/*
 * Turns requests to open an IDE in a remote development environment into actual launches, and runs
 * each one in the background at most once at a time. registerIdeConnectionRequest records the
 * request in a shared set under a mutex and then starts a coroutine. That coroutine waits for the
 * environment's raw interfaces and takes one of two paths. If the environment has a custom launch
 * provider, handleCustomLauncher opens a project through it. Otherwise handleStandardLauncher
 * looks up installed tools that match the version hint and hands off to launchToolDirectly or
 * launchToolViaProjectManager. The request leaves the set only when its coroutine ends.
 */
package com.jetbrains.toolbox.gateway.wrapper

import com.jetbrains.toolbox.gateway.CustomLaunchService
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.DevEnvironmentManager
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.impl.RemoteIntellijToolBuildQuery
import com.jetbrains.toolbox.agentNetworkApi.tools.IntellijToolBuildQueryService
import com.jetbrains.toolbox.gateway.project.toProjectEnvironmentId
import com.jetbrains.toolbox.gateway.tools.ToolHintParser
import com.jetbrains.toolbox.gateway.utils.DevEnvironmentManagerExtensions
import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.RemoteProject
import com.jetbrains.toolbox.project.RemoteToolLaunchMethod
import com.jetbrains.toolbox.project.UriLaunchMethod
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UniversalIntellijToolBuildDescriptor
import com.jetbrains.toolbox.tools.model.ProjectId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.rpc.withService
import org.tinylog.kotlin.Logger

class IdeConnectionRequestHandler(
    private val hintParser: ToolHintParser,
    private val devEnvironmentManager: DevEnvironmentManager,
    private val projectManagerForEnvironment: (DevEnvironmentId) -> ProjectManager,
    private val customLaunchService: CustomLaunchService,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Holds requests that are still in flight. A request equal to one already here is skipped. It
     * is removed in the finally block outside the mutex, so the set must tolerate concurrent
     * access.
     */
    private val registeredRequests: MutableSet<IdeConnectionRequest> = ConcurrentHashMap.newKeySet()
    /**
     * Makes the membership check and the add one atomic step, so two concurrent registrations of
     * the same request cannot both start a coroutine.
     */
    private val mutex = Mutex()

    /**
     * Suspends until the environment state carries non-null raw interfaces, which
     * may be indefinitely if none appears.
     */
    private suspend fun getRawInterfaces(devEnvironmentId: DevEnvironmentId): RawInterfaces {
        // flatMapLatest switches to the rawInterfaces flow of the newest state. A null state
        // becomes a single null, and filterNotNull drops it, so waiting continues until a later
        // state supplies interfaces.
        return with(DevEnvironmentManagerExtensions) { devEnvironmentManager.environmentState(devEnvironmentId) }
            .flatMapLatest { it?.rawInterfaces ?: flowOf(null) }
            .filterNotNull().first()
    }

    /**
     * Returns once the coroutine is launched; the caller does not wait for the launch itself.
     */
    suspend fun registerIdeConnectionRequest(ideConnectionRequest: IdeConnectionRequest) {
        mutex.withLock {
            // Only pending duplicates are skipped. After a request finishes it is removed, so an
            // identical request can run again later.
            if (ideConnectionRequest in registeredRequests) {
                Logger.info("Skipping the IDE connection request $ideConnectionRequest because it's already registered")
                return
            }
            Logger.info(
                "Registered a request to connect to the IDE." +
                        " env_id: ${ideConnectionRequest.environmentId}, "
            )
            registeredRequests.add(ideConnectionRequest)
        }
        // Runs in the handler's own scope. The finally clause clears the request even if it is
        // cancelled while still waiting in getRawInterfaces.
        coroutineScope.launch {
            try {
                val rawInterfaces = getRawInterfaces(ideConnectionRequest.environmentId)

                // Cancellation propagates; any other failure is only logged
                try {
                    val environmentId = ideConnectionRequest.environmentId.toProjectEnvironmentId()
                    // A custom provider for the environment takes precedence, so the standard tool
                    // lookup is skipped entirely. The raw interfaces are still awaited first.
                    val customLauncher = customLaunchService.getProvider(environmentId)
                    if (customLauncher != null) {
                        handleCustomLauncher(ideConnectionRequest, customLauncher, environmentId)
                        return@launch
                    }

                    handleStandardLauncher(ideConnectionRequest, rawInterfaces)
                } catch (e: CancellationException) {
                    // In kotlinx.coroutines, CancellationException is an alias of this Java type,
                    // so coroutine cancellation is rethrown rather than swallowed by the Throwable
                    // catch below.
                    throw e
                } catch (e: Throwable) {
                    Logger.error(e, "Failed to handle IDE connection request $ideConnectionRequest")
                }
            } finally {
                registeredRequests.remove(ideConnectionRequest)
            }
        }
    }

    private suspend fun handleCustomLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        customLauncher: CustomLaunchService.Provider,
        environmentId: RemoteProject.EnvironmentId
    ) {
        // The provider's name and icon label the launch method, which has the fixed id "uri".
        val launchMethod = UriLaunchMethod(
            LaunchMethodId("uri"),
            environmentId,
            customLauncher.name,
            customLauncher.icon
        )
        val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
        // Reads only the current snapshot. Unlike launchToolViaProjectManager, it does not wait
        // for projects to appear, so an empty list ends the attempt.
        val projectsSnapshot = projectManager.state.first()
        val possibleProjects = projectsSnapshot.projects
            .filterIsInstance<RemoteProject>()
        // Prefers a remote project with a path exactly equal to the hint. If none matches,
        // including when the hint is null and no path is null, it falls back to the first remote
        // project.
        val targetProject = possibleProjects
            .find { p -> p.paths.any { it == ideConnectionRequest.projectPathHint } } ?: possibleProjects
            .firstOrNull()
        if (targetProject == null) {
            Logger.info { "No project found for a tool ${customLauncher.name}" }
            return
        }
        Logger.info { "Auto-launching tool ${targetProject.id} for environment ${targetProject.name}" }
        try {
            projectManager.launch(targetProject, launchMethod)
        } catch (e: Exception) {
            Logger.warn(
                e, "Auto-launching ${customLauncher.name} for " +
                        "environment ${targetProject.name} failed"
            )
        }
    }

    private suspend fun handleStandardLauncher(
        ideConnectionRequest: IdeConnectionRequest,
        rawInterfaces: RawInterfaces
    ) {
        // With no version hint, the rules come from parsing "*" instead.
        val rules = ideConnectionRequest.ideVersionHint?.let { ideHint ->
            hintParser.parse(ideHint)
        } ?: hintParser.parse("*")
        val intellijToolBuildQuery = RemoteIntellijToolBuildQuery(rawInterfaces.rawRpcClient.withService<IntellijToolBuildQueryService>())
        // takeIf turns an empty result into null, so an empty answer counts as a failed attempt.
        // That allows at most 4 queries with 2-second gaps, about 6 seconds in total.
        val possibleToolsMatchingQuery = retry(4, 2.seconds) {
            intellijToolBuildQuery.findInstalledTools(rules.toSet()).takeIf { it.isNotEmpty() }
        } ?: emptyList()
        if (possibleToolsMatchingQuery.isEmpty()) {
            Logger.error(logPrefix(ideConnectionRequest) + "tool not found")
            return
        }
        val toolManager = rawInterfaces.getToolStateManager(coroutineScope)

        // A single match launches directly even when a path hint exists. With no path hint and
        // several matches, launchToolDirectly logs the candidates and gives up.
        if (ideConnectionRequest.projectPathHint == null || possibleToolsMatchingQuery.size == 1) {
            launchToolDirectly(ideConnectionRequest, possibleToolsMatchingQuery, toolManager, rawInterfaces)
        } else {
            launchToolViaProjectManager(ideConnectionRequest, possibleToolsMatchingQuery, toolManager)
        }
    }

    private suspend fun launchToolDirectly(
        ideConnectionRequest: IdeConnectionRequest,
        possibleToolsMatchingQuery: List<UniversalIntellijToolBuildDescriptor>,
        toolManager: ToolStateManager,
        rawInterfaces: RawInterfaces
    ) {
        Logger.debug(
            "No project path specified or only one tool matches the query. Trying to launch the tool directly"
        )
        // The list is non-empty here, so null means two or more tools matched.
        val toolToLaunch = possibleToolsMatchingQuery.singleOrNull()
        if (toolToLaunch == null) {
            Logger.error(
                logPrefix(ideConnectionRequest) +
                        "more than one tool matching rules:\n${
                            possibleToolsMatchingQuery.joinToString("\n") {
                                " -${it.productCode}-${it.buildNumber}"
                            }
                        }"
            )
            return
        }
        // The channel id is the first component of the installed-tool value. Retrying covers tool
        // state that is not yet populated.
        val channelId = retry(4, 2.seconds) {
            toolManager.getInstalledTool(
                toolToLaunch.toolId,
                toolToLaunch.versionName,
                toolToLaunch.buildNumber
            ).value?.first
        }
        if (channelId == null) {
            Logger.error(logPrefix(ideConnectionRequest) + "channel id for tool not found")
            return
        }
        val toolLaunchManager = rawInterfaces.toolLaunchManager
        Logger.info(
            "Auto-launching tool ${toolToLaunch.productCode}-${toolToLaunch.buildNumber} with" +
                    " project path ${ideConnectionRequest.projectPathHint ?: "<no project path specified>"}"
        )
        try {
            // A null path hint opens the tool without a project.
            toolLaunchManager.launchTool(
                channelId,
                toolToLaunch.toolId,
                ideConnectionRequest.projectPathHint?.let { ProjectId(it) }
            )
        } catch (e: Exception) {
            Logger.warn(e, "Auto-launching tool ${toolToLaunch.productCode}-${toolToLaunch.buildNumber} failed")
        }
    }

    private suspend fun launchToolViaProjectManager(
        ideConnectionRequest: IdeConnectionRequest,
        possibleToolsMatchingQuery: List<UniversalIntellijToolBuildDescriptor>,
        toolManager: ToolStateManager
    ) {
        // Unlike the direct path, there is no retry here. Matches without an installed entry are
        // dropped, and an empty list means no project can ever qualify below.
        val possibleChannelIds = possibleToolsMatchingQuery.mapNotNull {
            toolManager.getInstalledTool(
                it.toolId,
                it.versionName,
                it.buildNumber
            ).value?.first
        }
        val projectManager = projectManagerForEnvironment(ideConnectionRequest.environmentId)
        // first with a predicate re-evaluates every new project snapshot until the lambda returns
        // true. The launch happens inside the lambda, so it runs at most once. A failed launch
        // still returns true and ends the wait.
        projectManager.state.first { projectsSnapshot ->
            val possibleProjects =
                projectsSnapshot.projects.filterIsInstance<RemoteProject>()
                    .flatMap { p ->
                        projectsSnapshot
                            .sortedLaunchMethods(p.id)
                            .map { p to it }
                    }

            // Pairs each remote project with each of its sorted launch methods and keeps pairs
            // whose project paths contain the hint exactly. distinctBy collapses pairs with the
            // same launch method and first path. The first pair whose remote channel id belongs to
            // a matching tool wins, so sortedLaunchMethods order decides preference.
            val tool =
                possibleProjects.filter { (p, _) ->
                    p.paths.any {
                        it ==
                                ideConnectionRequest.projectPathHint
                    }
                }
                    .distinctBy { (project, tool) -> tool to project.paths.firstOrNull() }
                    .firstOrNull { (_, tool) ->
                        (tool as? RemoteToolLaunchMethod)?.remoteChannelId in possibleChannelIds
                    }

            if (tool == null) {
                Logger.info(
                    "No projects match hint: ${ideConnectionRequest
                        .projectPathHint}. Waiting..."
                )
                // This keeps waiting for another snapshot, possibly forever. Meanwhile the request
                // stays registered and identical requests are skipped.
                return@first false
            }
            Logger.info { "Auto-launching tool ${tool.second.id} for environment ${tool.first.name}" }
            try {
                projectManager.launch(tool.first, tool.second)
            } catch (e: Exception) {
                Logger.warn(e, "Auto-launching tool ${tool.second.id} for environment ${tool.first.name} failed")
            }
            true
        }
    }

    /** Runs [action] up to [times] times, [delay] apart, until it gives a non-null result; null if it never does. */
    private suspend fun <T : Any> retry(times: Int, delay: Duration, action: suspend () -> T?): T? {
        // With times = 4, attempts 0 to 3 run, and the delay follows attempts 0, 1 and 2 but not
        // the last one.
        repeat(times) { attempt ->
            action()?.let { return it }
            if (attempt < times - 1) delay(delay)
        }
        return null
    }

    /**
     * Ends with "Reason: " so callers append the specific cause.
     */
    private fun logPrefix(ideConnectionRequest: IdeConnectionRequest): String =
        "Failed to launch IDE in environment: ${ideConnectionRequest
            .environmentId}, " +
                "ideHint: ${ideConnectionRequest.ideVersionHint}," +
                " projectHint: ${ideConnectionRequest.projectPathHint}. Reason: "
}
