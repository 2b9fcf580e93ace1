package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.project.FileSystemProject
import com.jetbrains.toolbox.project.LinkedProject
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.project.VcsRepository
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

/**
 * Processes IDE activation protocol requests passed in the `jetbrains://ide-name` formats
 */
class ToolManagerProtocolHandler(
    private val processLauncher: ProcessLauncher,
    private val tools: StateFlow<Map<ChannelId, ChannelState>>,
    private val availableTools: StateFlow<AvailableTools>,
    private val projectManager: ProjectManager,
    private val rateLimiter: RateLimiter,
    private val fusLogger: FeatureUsageLogger,
) : ProtocolHandler {
    private val toolSuffix: String = ".tool"

    /**
     * The "fleet" host is refused before the other checks, even if it would match a channel or an
     * activation host.
     */
    override suspend fun canHandle(uri: URI): Boolean = if (uri.host == "fleet") {
        false
    } else if (asChannelId(uri.host) != null) {
        true
    } else {
        // The full host is compared here, while getToolByURL compares only the text before the
        // first dot.
        availableTools.value.tools.values.any { it.tool.activation?.hosts?.contains(uri.host) == true }
    }

    /**
     * For example, "abc.tool" yields "abc" only if ChannelId("abc") is a key of the current tools
     * map; any other host yields null.
     */
    private fun asChannelId(host: String): String? {
        if (!host.endsWith(toolSuffix)) {
            return null
        }

        val id = host.removeSuffix(toolSuffix)
        return if (tools.value.keys.contains(ChannelId(id))) {
            id
        } else {
            null
        }
    }

    override suspend fun handle(uri: URI) {
        if (!rateLimiter.ensureRateLimit()) {
            Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
            return
        }

        // The project state is read once, and every lookup below uses this snapshot.
        val model = projectManager.state.value
        val queryParams = uri.parseQuery()
        val remoteUrl = queryParams["checkout.repo"]
        // A missing checkout.repo becomes an empty string, which getProtocol maps to null.
        val protocol = getProtocol(remoteUrl ?: "")
        // A repository matches only when its clone URL's string form equals the query value
        // exactly.
        val existingVcsRepoId = model.projects.filterIsInstance<VcsRepository>()
            .firstOrNull { it.cloneUrl.toString() == remoteUrl }?.id
        // Collects the ids of projects linked to that repository as VCS roots; a missing
        // repository or link entry gives an empty list.
        val existingClonedProjectIds = if (existingVcsRepoId != null) {
            model.linkedProjects[existingVcsRepoId]
                ?.filterIsInstance<LinkedProject.IsVcsRoot>()
                ?.map { p -> p.projectId }
        } else {
            null
        } ?: emptyList()

        val existingFileSystemProject = existingClonedProjectIds
            .firstNotNullOfOrNull { model[it] as? FileSystemProject }

        val navigateTo = queryParams["project"]
        // The action is null for a navigation request (project parameter present), "open" when a
        // local clone exists, and "checkout" otherwise; it is only used for logging.
        val action = when {
            navigateTo != null -> null
            existingFileSystemProject != null -> "open"
            else -> "checkout"
        }

        val tool = getToolByURL(uri)
        if (tool == null) {
            Logger.warn("Failed to select application to activate $uri")

            // When no tool is found, the failure is logged under the same counter a successful
            // call would use, with host "unknown".
            if (navigateTo != null) {
                fusLogger.logVararg(Fus.Counters.Extension.navigate) {
                    host = "unknown"
                    successful = false
                }
            } else {
                fusLogger.logVararg(Fus.Counters.Extension.project) {
                    host = "unknown"
                    this.protocol = protocol
                    this.action = action
                    successful = false
                }
            }

            return
        }

        // For example, path "/open/x" splits into ["", "open", "x"], so the command is "open"; an
        // empty path gives [""] and the command "".
        val path = uri.path.split("/")
        val command = if (path.size > 1) path[1] else ""

        // Only "open" stops here; any other command, including an empty one, goes on to launch.
        when (command) {
            // The OPEN command is temporarily disabled for the jetbrains:// protocol.
            "open" -> {
                Logger.info("OPEN command is temporarily disabled for the jetbrains:// protocol")
                return
            }
        }

        try {
            // An existing clone wins: the tool gets the local path instead of the URI, even when
            // the project parameter is present, and the call is logged under the project counter.
            if (existingFileSystemProject != null) {
                processLauncher.launch(
                    ToolParameters.of(tool), ProcessParameters(
                        arguments = listOf(existingFileSystemProject.path.toString()),
                    )
                )

                fusLogger.logVararg(Fus.Counters.Extension.project) {
                    host = uri.host
                    this.protocol = protocol
                    this.action = action
                    successful = true
                }
            } else {
                // A checkout.repo value without a recognised scheme prefix throws here; the catch
                // below turns this into a failed counter entry.
                if(remoteUrl != null && protocol == null) {
                    throw IllegalStateException("remoteUrl incorrect, please check the link")
                }
                // Without a local clone, the whole URI is passed as the single argument.
                processLauncher.launch(
                    ToolParameters.of(tool), ProcessParameters(
                        arguments = listOf(uri.toString()),
                    )
                )

                if (navigateTo != null) {
                    fusLogger.logVararg(Fus.Counters.Extension.navigate) {
                        host = uri.host
                        successful = true
                    }
                } else {
                    fusLogger.logVararg(Fus.Counters.Extension.project) {
                        host = uri.host
                        this.protocol = protocol
                        this.action = action
                        successful = true
                    }
                }
            }

            Logger.info("Application started: $uri")
        } catch (t: Throwable) {
            Logger.warn("Application failed to start: $uri Error: ${t.message}")

            if (navigateTo != null) {
                fusLogger.logVararg(Fus.Counters.Extension.navigate) {
                    host = uri.host
                    successful = false
                }
            } else {
                fusLogger.logVararg(Fus.Counters.Extension.project) {
                    host = uri.host
                    this.protocol = protocol
                    this.action = action
                    successful = false
                }
            }
        }
    }

    private fun getToolByURL(uri: URI): ToolInstance? = try {
        val channelId = asChannelId(uri.host)
        if (channelId == null) {
            // Only the text before the first dot is matched, so "idea.something" is looked up as
            // "idea".
            val applications = applicationTypesByHost(uri.host.split(".")[0])

            // several tools may match the host; the first one with a usable instance is taken
            tools.value.asSequence()
                .filter { (_, state) ->
                    applications.contains(state.tool.toolId)
                }
                .mapNotNull {
                    // Tools whose state gives no instance are skipped, and the first remaining
                    // match is taken.
                    it.value.toToolInstanceOrNull()
                }.firstOrNull()
        } else {
            tools.value[ChannelId(channelId)]?.toToolInstanceOrNull()
        }
    } catch (e: Exception) {
        Logger.warn(e)
        null
    }

    private fun applicationTypesByHost(host: String): Set<ApplicationType> {
        // Returns the application types whose activation hosts contain the given host; it is empty
        // if none match.
        return availableTools.value.tools.filter { it.value.tool.activation?.hosts?.contains(host) == true }.keys
    }

    private fun getProtocol(remoteUrl: String): String? {
        return when {
            remoteUrl.startsWith("git@") -> "ssh"
            remoteUrl.startsWith("ssh://") -> "ssh"
            remoteUrl.startsWith("https://") -> "https"
            remoteUrl.startsWith("http://") -> "http"
            else -> null
        }
    }
}
