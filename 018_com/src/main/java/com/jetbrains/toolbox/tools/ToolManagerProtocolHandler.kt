/*
 * Routes custom-scheme URIs to installed tools by starting a tool process with arguments taken
 * from the URI. canHandle and getToolByURL resolve the host either as "<channelId>.tool" against
 * the live channel map or through activation hosts declared in availableTools. handle applies the
 * rate limiter, resolves the tool, then dispatches on the first path segment to the download,
 * checkout or navigate handlers, or launches the tool with the whole URI. Every named handler
 * records a usage counter even when no tool was found. All launches go through handleDefault,
 * which turns launch exceptions into false.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.extensions.toUriOrNull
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
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstanceOrNull
import java.net.URI
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger

class ToolManagerProtocolHandler(
    private val processLauncher: ProcessLauncher,
    private val tools: StateFlow<Map<ChannelId, ChannelState>>,
    private val availableTools: StateFlow<AvailableTools>,
    private val projectManager: ProjectManager,
    private val rateLimiter: RateLimiter,
    private val fusLogger: FeatureUsageLogger
) : ProtocolHandler {

    // hosts of the form "<channelId>.tool" address a channel directly
    private val toolSuffix = ".tool"

    override fun canHandle(uri: URI): Boolean {
        // fleet urls are not handled here
        if (uri.host == "fleet") {
            return false
        }

        // A host ending in the suffix is accepted only when its channel is currently present in
        // the tools map.
        if (asChannelId(uri.host) != null) {
            return true
        }

        // This compares the full host, whereas getToolByURL matches only the host's first label.
        return availableTools.value.tools.values.any { it.tool.activation?.hosts?.contains(uri.host) == true }
    }

    private fun asChannelId(host: String): ChannelId? {
        if (!host.endsWith(toolSuffix)) return null
        val channel = ChannelId(host.removeSuffix(toolSuffix))
        return channel.takeIf { tools.value.keys.contains(it) }
    }

    override suspend fun handle(uri: URI) {
        // A refused call is dropped without logging a usage counter.
        if (!rateLimiter.ensureRateLimit()) {
            Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
            return
        }

        val tool = getToolByURL(uri)
        // Resolution failure does not stop here, so the named handlers below still run and log an
        // unsuccessful event.
        if (tool == null) {
            Logger.warn("Couldn't find a tool to handle '$uri'")
        }

        // A path such as "/checkout/x" splits into ["", "checkout", "x"], so index 1 holds the
        // first segment; an empty path gives no index 1 and falls to the default branch.
        val pathSegments = uri.path.split("/")
        when (pathSegments.getOrNull(1)) {
            "download" -> return handleMatterhorn(uri, tool)
            "checkout" -> return handleProject(uri, tool)
            "navigate" -> return handleNavigate(uri, tool)
            else -> if (tool != null) handleDefault(tool, uri.toString())
        }
    }

    private fun handleNavigate(uri: URI, tool: ToolInstance?) {
        val result =
            tool != null && handleDefault(tool, uri.toString())

        fusLogger.logVararg(Fus.Counters.Extension.navigate) {
            host = uri.host
            successful = result
        }
    }

    private fun handleProject(uri: URI, tool: ToolInstance?) {
        var protocol: String? = null
        var action: String? = null

        // Everything is inside the try so that a bad query or state lookup still reaches the
        // logging below; protocol and action stay null if the failure occurs before they are set.
        val result = try {
            val query = uri.parseQuery()
            val remoteUrl = query["checkout.repo"]

            protocol = getProtocol(remoteUrl ?: "")

            val model = projectManager.state.value

            val repository = model.projects
                .filterIsInstance<VcsRepository>()
                .firstOrNull {
                    // Only an exact string match with the raw query value counts as the same
                    // repository.
                    it.cloneUrl.toString() == remoteUrl
                }

            val existingVcsRepoId = repository?.id

            //check if a project of this repository is already cloned
            val existingClonedProjectIds = if (existingVcsRepoId != null) {
                model.linkedProjects[existingVcsRepoId]
                    ?.filterIsInstance<LinkedProject.IsVcsRoot>()
                    ?.map { it.projectId }
                    .orEmpty()
            } else {
                emptyList()
            }

            val existingFileSystemProject = existingClonedProjectIds.firstNotNullOfOrNull {
                model[it] as? FileSystemProject
            }

            action = if (existingFileSystemProject != null) {
                "open"
            } else {
                "checkout"
            }


            // The tool receives either the local project path or the original URI as its single
            // argument.
            val parameter = existingFileSystemProject?.path?.toString()
                //if there is an existing project do not check out it again but just open it
                ?: uri.toString()

            // With no tool the result is false without attempting a launch.
            tool != null && handleDefault(tool, parameter)
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't handle URI '$uri")
            false
        }

        fusLogger.logVararg(Fus.Counters.Extension.project) {
            host = uri.host
            this.protocol = protocol
            this.action = action
            successful = result
        }
    }

    private fun handleMatterhorn(uri: URI, tool: ToolInstance?) {
        var protocol: String? = null
        val result = try {
            val query = uri.parseQuery()
            val downloadUrl = query["url"]

            // Detected before validation, so a rejected URL still reports its scheme.
            protocol = getProtocol(downloadUrl ?: "")

            // Short-circuiting means the URL is validated only when a tool exists and the launch
            // happens only when the URL passes.
            tool != null
                    && isDownloadUrlValid(downloadUrl)
                    && handleDefault(tool, "matterhornProjectOpener", uri.toString())
        } catch (e: Exception) {
            Logger.warn(e, "Couldn't handle '$uri'")
            false
        }

        fusLogger.logVararg(Fus.Counters.Extension.matterhorn) {
            host = uri.host
            this.protocol = protocol
            action = "download"
            successful = result
        }
    }

    /**
     * Success means only that launch returned without throwing; the vararg values become the CLI
     * arguments in the given order.
     */
    private fun handleDefault(tool: ToolInstance, vararg parameter: String): Boolean {
        return try {
            processLauncher.launch(
                ToolParameters.of(tool), ProcessParameters(
                    cliArgs = parameter.toList(),
                    alreadyTracked = true,
                )
            )
            true
        } catch (e: Exception) {
            Logger.warn(e, "Tool ${tool.channel.displayNameWithVersion(tool.tool)} failed to start with parameters [${parameter.joinToString { "'$it'" }}]")
            false
        }
    }

    private fun isDownloadUrlValid(downloadUrl: String?): Boolean {
        if (downloadUrl == null) {
            Logger.warn("Missing query parameter 'url'")
            return false
        }

        val downloadUri = downloadUrl.toUriOrNull()
        if (downloadUri == null) {
            Logger.warn("Couldn't parse download URL $downloadUrl")
            return false
        }

        // The host must equal one of the two names exactly; subdomains or other hosts are
        // rejected.
        if (downloadUri.host != "downloads.example" && downloadUri.host != "dev-downloads.example") {
            Logger.warn("Invalid download URL host '${downloadUri.host}'")
            return false
        }

        return true
    }

    private fun getToolByURL(uri: URI): ToolInstance? {
        return try {
            val channelId = asChannelId(uri.host)
            if (channelId == null) {
                // Only the first label is used, so host "abc.xyz" looks up activation hosts
                // containing "abc".
                val applicationTypes = applicationTypesByHost(uri.host.split(".")[0])
                // The first channel in map iteration order whose tool id matches and that converts
                // to an instance wins.
                tools.value.asSequence()
                    .filter { applicationTypes.contains(it.value.tool.toolId) }
                    .firstNotNullOfOrNull { it.value.toToolInstanceOrNull() }
            } else {
                tools.value[channelId]?.toToolInstanceOrNull()
            }
        } catch (e: Exception) {
            Logger.warn(e)
            null
        }
    }

    private fun applicationTypesByHost(host: String): Set<ApplicationType> {
        return availableTools.value.tools
            .filter { it.value.tool.activation?.hosts?.contains(host) == true }
            .keys.toSet()
    }


    /**
     * Example: "git@host:repo.git" maps to "ssh"; an empty string or any other scheme yields null,
     * which is what a missing query value produces.
     */
    private fun getProtocol(remoteUrl: String): String? = when {
        remoteUrl.startsWith("git@") -> "ssh"
        remoteUrl.startsWith("ssh://") -> "ssh"
        remoteUrl.startsWith("https://") -> "https"
        remoteUrl.startsWith("http://") -> "http"
        else -> null
    }
}
