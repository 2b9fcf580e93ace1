package com.jetbrains.toolbox.tools

import com.jetbrains.fus.reporting.lion3.FeatureUsageLogger
import com.jetbrains.toolbox.common.RateLimiter
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.datamodel.VcsInfo
import com.jetbrains.toolbox.project.ProjectManager
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ProcessLauncher
import com.jetbrains.toolbox.tools.launcher.ProcessParameters
import com.jetbrains.toolbox.tools.launcher.ToolParameters
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import kotlinx.coroutines.flow.StateFlow
import org.tinylog.kotlin.Logger
import java.net.URI

class ToolManagerProtocolHandler(
    private val processLauncher: ProcessLauncher,
    tools: StateFlow<Map<ChannelId, ChannelState>>,
    private val availableTools: StateFlow<AvailableTools>,
    private val settings: StateFlow<SelfSettings>,
    private val projectManager: ProjectManager,
    private val rateLimiter: RateLimiter,
    private val fusLogger: FeatureUsageLogger,
    ): ProtocolHandler {
    private val tools = tools

    override fun canHandle(uri: URI): Boolean {
        // The fleet host is always refused, even when the catalogue lists it.
        if (uri.host == "fleet") return false
        // Only with the internal useNewInstallLocation setting on is the full host compared with
        // each catalogue entry's activation hosts; otherwise nothing is claimed.
        return if(settings.value.internal.useNewInstallLocation) {
            availableTools.value.tools.any { it.value.tool.activation?.hosts?.contains(uri.host) == true }
        } else {
            false
        }
    }

    override suspend fun handle(uri: URI) {
        // Calls rejected by the rate limiter are dropped before any parsing, launch or statistics.
        if (!rateLimiter.ensureRateLimit()) {
            Logger.debug("Suspiciously frequent call of JB protocol usage. Ignoring $uri")
            return
        }

        val query = uri.parseQuery()
        val remoteUrl = query["checkout.repo"]
        val protocol = getProtocol(remoteUrl.orEmpty())
        // A repository URL that matches a registered project makes the launch open that local path
        // instead of checking out again.
        val existingProject = remoteUrl?.let { projectManager.getProjectByVcsInfo(VcsInfo(it)) }
        val project = query["project"]
        // A project parameter means navigation, with no action; otherwise a known repository gives
        // "open" and anything else gives "checkout".
        val action = if (project != null) null else if (existingProject != null) "open" else "checkout"
        val tool = getToolByURL(uri)

        if (tool == null) {
            Logger.warn("Failed to select application to activate $uri")
            if (project != null) { fusLogger.logVararg(Fus.Counters.Extension.navigate) {
                host = "unknown"
                successful = false
            } } else {
                fusLogger.logVararg(Fus.Counters.Extension.project) {
                    host = "unknown"
                    this.protocol = protocol
                    this.action = action
                    successful = false
                }
            }
            return
        }

        // For a path such as "/open/x" the split gives "", "open", "x", so index 1 is the command
        // word; a missing segment becomes an empty string.
        val uriType = uri.path.split("/").getOrElse(1) { "" }

        if (uriType == "open") {
            Logger.info("OPEN command is temporarily disabled for the jetbrains:// protocol")
            return
        }

        try {
            if (existingProject != null) {
                processLauncher.launch(ToolParameters.of(tool), ProcessParameters(listOf(existingProject.path), shouldWrapArgsWithQuotes = true))
                fusLogger.logVararg(Fus.Counters.Extension.project) {
                    host = uri.host
                    this.protocol = protocol
                    this.action = action
                    successful = true
                }
            } else {
                if (remoteUrl != null && protocol == null) throw IllegalStateException("remoteUrl incorrect, please check the link")
                processLauncher.launch(ToolParameters.of(tool), ProcessParameters(listOf(uri.toString()), shouldWrapArgsWithQuotes = true))
                if (project != null) {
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
            if (project != null) {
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

    private fun getToolByURL(uri: URI): ToolInstance? {
        try {
            val host = uri.host
            // Only the first dot-separated label is matched, so "clion.example" is looked up as
            // "clion"; a URI with no host throws here and ends in the catch, which returns null.
            val appCode = host.split(".")[0]

            val applicationTypes = applicationTypesByHost(appCode)

            // Channels are scanned in map order, and the first installed tool whose id is among
            // the matching keys wins; listed but uninstalled tools are skipped.
            return tools.value.values.firstNotNullOfOrNull {
                val tool = it.tool
                if (tool.toolId in applicationTypes && tool is InstalledTool) {
                    ToolInstance(it.channel, tool)
                } else {
                    null
                }
            }
        } catch (ex: Exception) {
            Logger.warn(ex)
            return null
        }
    }

    private fun applicationTypesByHost(host: String) = availableTools.value.tools.filter {
        it.value.tool.activation?.hosts?.contains(host) == true
    }.keys

    private fun getProtocol(remoteUrl: String) = when {
        remoteUrl.startsWith("git@") -> "ssh"
        remoteUrl.startsWith("ssh://") -> "ssh"
        remoteUrl.startsWith("https://") -> "https"
        remoteUrl.startsWith("http://") -> "http"
        else -> null
    }
}
