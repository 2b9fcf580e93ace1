/*
 * Handles "fleet" links that carry a version query parameter by making sure that Fleet build is
 * installed and then opening the link in it. handle reads the build number, waits for any install
 * of that build already in progress, and otherwise installs it through tryInstall, watching the
 * counterpart manager's model flow until the channel turns Idle. startFleetIfRequired then tries
 * to hand the link to a Fleet already running from that installation over a local socket. It
 * launches a new instance only when none is running or the send fails.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.jsonx
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.fleet.core.fleetCachesDir
import com.jetbrains.toolbox.gateway.ToolCounterpart
import com.jetbrains.toolbox.gateway.ToolCounterpartManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runInterruptible
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger.info
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset

class FleetProtocolHandler(
    private val toolLauncher: ToolLauncher,
    private val toolCounterpartManager: ToolCounterpartManager,
    private val fleetManager: FleetManager,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val osIntegrationManager: OSIntegrationManager,
    private val i18n: I18n,
) : ProtocolHandler {

    /**
     * Only the presence of a version value is checked here; it is not parsed until handle builds a
     * BuildNumber from it.
     */
    override fun canHandle(uri: URI): Boolean {
        if (uri.host != "fleet") return false
        val queryParams = uri.parseQuery()
        return queryParams["version"] != null
    }

    override suspend fun handle(uri: URI) {
        // The version lookup repeats canHandle's check, so a link without a version only logs and
        // returns.
        val buildNumber = uri.parseQuery()["version"]?.let { BuildNumber(it) } ?: run {
            info("Fleet build number is not present in the link, can't start Fleet")
            return
        }

        val fleetVersion = ToolCounterpart.Fleet(buildNumber, null)
        // An in-progress install is looked up only when no matching tool exists yet; takeWhile
        // stops collecting once the channel's state is Idle, so collect suspends until that
        // install ends.
        if (toolCounterpartManager.findTool(fleetVersion) == null) {
            val installing = fleetManager.getInstalling(buildNumber)
            if (installing != null) {
                uiGlobalState.showWindow()
                // Wait until the running installation of this build is finished
                toolCounterpartManager.model.takeWhile { it[installing] !is ChannelState.Idle }.collect()
            }
        }
        // A found tool is used only if its channel is Idle; any other state yields null and leads
        // on to tryInstall.
        val version = toolCounterpartManager.findTool(fleetVersion)?.let {
            if (toolCounterpartManager.model.value[it] is ChannelState.Idle) {
                it
            } else {
                null
            }
        }

        info("Fleet build $buildNumber is ${if (version == null) "not " else ""}found")
        (version ?: tryInstall(buildNumber))?.let {
            startFleetIfRequired(it, uri)
        }
    }

    /**
     * Returns null when no build item matches the version, or otherwise the channel of the new
     * install once it is Idle.
     */
    private suspend fun tryInstall(buildNumber: BuildNumber): ChannelId? {
        info("Fleet build $buildNumber is not found, installing")
        val fleetVersion = ToolCounterpart.Fleet(buildNumber, null)
        val installItem = toolCounterpartManager.getToolBuild(fleetVersion)
        if (installItem == null) {
            // With no builds anywhere the user is sent to a web page; when other builds exist but
            // not this one, an error notification names the missing version instead.
            if (!fleetManager.isAnyBuildExists()) {
                osIntegrationManager.openUrl("https://jb.gg/fleet?from=toolbox-link")
                info("No fleet builds exist locally or remote, version: $buildNumber")
            } else {
                if (fleetManager.isAnyLocalBuildExists()) {
                    info("Fleet builds were found locally")
                }

                if (fleetManager.isAnyRemoteBuildExists()) {
                    info("Fleet builds were found in remote feed")
                }

                notifications.showErrorMessage(
                    i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to buildNumber)
                )
            }
            return null
        }

        uiGlobalState.showWindow()
        val channelId = toolCounterpartManager.install(fleetVersion)
        // Older builds are pruned right after the install starts, before the wait below.
        fleetManager.removeOldBuilds(buildNumber)
        // Wait until the new installation is finished
        toolCounterpartManager.model.takeWhile { it[channelId] !is ChannelState.Idle }.collect()

        return channelId
    }

    private suspend fun startFleetIfRequired(existing: ChannelId, uri: URI) {
        // A channel with no state in the model launches nothing.
        val existingState = toolCounterpartManager.model.value[existing] ?: return

        var shouldStartNewFleet = false
        val runningFleet = existingState.getRunning()
        if (runningFleet == null) {
            shouldStartNewFleet = true
        }

        if (runningFleet != null) {
            // Ask the already running Fleet to open the link; start a new one if that fails
            runInterruptible(Dispatchers.IO) {
                try {
                    Socket("127.0.0.1", runningFleet.port).use { socket ->
                        val writer = socket.getOutputStream()
                        // The request pairs the link with the secret read from the running Fleet's
                        // proc file, encoded as JSON and sent in the platform default charset; use
                        // closes the socket afterwards.
                        val request = jsonx.encodeToString(
                            OpenUrlRequest.serializer(),
                            OpenUrlRequest(
                                uri.toString(),
                                runningFleet.secret
                            )
                        )
                        info("Sending open URL request via socket: $socket")
                        writer.write(request.toByteArray(Charset.defaultCharset()))
                        writer.flush()
                    }
                } catch (e: Throwable) {
                    // Any failure, such as a refused connection, falls back to launching a new
                    // instance.
                    info(e) { "Can't send a notification to the already running Fleet" }
                    shouldStartNewFleet = true
                }
            }
        }

        if (!shouldStartNewFleet) {
            return
        }

        // await suspends until the launch result is ready.
        toolLauncher.launchTool(
            existing,
            uri.toString(),
        ).await()
    }

    private fun ChannelState.getRunning(): ProcData? {
        // A missing or unreadable proc directory gives an empty pid set, so no process matches and
        // null is returned.
        val cachesDir = fleetCachesDir()

        // Running Fleet processes are listed as files named by their pid
        val proc = File(cachesDir, "proc")
        val pids = proc.list()?.toSet() ?: emptySet()

        val installationDirectory = channel.installationDirectory.toString()

        // A process counts only if a proc file bears its pid and its command path contains this
        // channel's installation directory; for example, pid 4321 with a file proc/4321 and a
        // command under that directory makes that file's JSON the ProcData.
        val running = ProcessHandle.allProcesses().filter { pids.contains(it.pid().toString()) }
            .filter {
                // A process whose command is unavailable is matched against an empty string.
                val command = it.info().command().orElse("")
                info("Trying to match command: `${command}` with install dir: `${installationDirectory}`")
                command.contains(
                    installationDirectory
                )
            }
            .findFirst().map {
                jsonx.decodeFromString(
                    ProcData.serializer(),
                    File(proc, "${it.pid()}").readText()
                )
            }.orElse(null)

        info("Running Fleet is: `${running}`")

        return running
    }
}
