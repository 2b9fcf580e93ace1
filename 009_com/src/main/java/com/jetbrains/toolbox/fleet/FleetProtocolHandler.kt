/*
 * Handles "fleet" URIs that carry a version query by finding or installing that Fleet build, then
 * passing the URI to a running instance or launching a new one. Both waits on an install collect
 * the toolManager.model flow until the channel's state becomes Idle or Terminal. A running
 * instance is found by matching the process IDs named in a cache "proc" directory against live
 * processes whose command contains the installation directory. That instance's file gives the port
 * and secret used to send the URI over a loopback socket. If this fails, or nothing matches,
 * toolLauncher starts the build with the URI as its argument.
 */
package com.jetbrains.toolbox.fleet

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.common.extensions.parseQuery
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset
import kotlin.io.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.json.Json
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class FleetProtocolHandler(
    private val toolManager: ToolManager,
    private val toolLauncher: ToolLauncher,
    private val notifications: Notifications,
    private val uiGlobalState: UIGlobalState,
    private val fleetManager: FleetManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val i18n: I18n
) : ProtocolHandler {

    /**
     * Both conditions must hold, so the early return on a missing version in handle is only a
     * guard.
     */
    override fun canHandle(uri: URI) = uri.host == "fleet"
            && uri.parseQuery()["version"] != null

    override suspend fun handle(uri: URI) {
        val versionNumber = uri.parseQuery()["version"] ?: return
        val buildNumber = BuildNumber(versionNumber)
        // findRequiredBuild is called again below because the wait may have finished an install
        // that makes the build available.
        if (fleetManager.findRequiredBuild(buildNumber) == null) {
            val installing = fleetManager.getInstalling(buildNumber)
            if (installing != null) {
                uiGlobalState.showWindow()
                // wait until the ongoing installation finishes
                toolManager.model.takeWhile {
                    val channelState = it[installing]
                    // takeWhile ends the collection at the first emission where the state is Idle
                    // or Terminal; a missing state (null) is neither, so waiting continues.
                    channelState !is ChannelState.Idle && channelState !is ChannelState.Terminal
                }.collect { }
            }
        }
        val channelId = fleetManager.findRequiredBuild(buildNumber) ?: tryInstall(buildNumber)
        if (channelId != null) {
            startFleetIfRequired(channelId, uri)
        }
    }

    private suspend fun tryInstall(buildNumber: BuildNumber): ChannelId? {
        Logger.info("Fleet build $buildNumber is not found, installing")
        // The elvis branch runs when getRemote returns null, and also when the run block itself
        // yields null.
        return fleetManager.getRemote(buildNumber)?.run {
            uiGlobalState.showWindow()
            toolManager.install(this).also { newChannel ->
                fleetManager.removeOldBuilds(buildNumber)
                toolManager.model.takeWhile {
                    val channelState = it[newChannel]
                    channelState !is ChannelState.Idle && channelState !is ChannelState.Terminal
                }.collect { }
            }
        } ?: run {
            // With no build anywhere, the user is sent to the download page and no error message
            // is shown.
            if (!fleetManager.isAnyBuildExists()) {
                osIntegrationManager.openUrl("https://downloads.example/?from=toolbox-link")
                Logger.info("No fleet builds exist locally or remote, version: $buildNumber")
                return null
            }

            if (fleetManager.isAnyLocalBuildExists()) {
                Logger.info("Fleet builds were found locally")
            }
            if (fleetManager.isAnyRemoteBuildExists()) {
                Logger.info("Fleet builds were found in remote feed")
            }
            notifications.showErrorMessage(i18n.tr("Cannot find Fleet {{versionNumber}}", "versionNumber" to buildNumber))
            null
        }
    }

    private suspend fun startFleetIfRequired(existingId: ChannelId, uri: URI) {
        // Without a state for the channel nothing is forwarded or launched.
        val runningFleetChannelState = toolManager.channelState[existingId] ?: return
        val runningFleet = getRunning(runningFleetChannelState.value)
        // This flag is set inside the IO lambda when the socket send fails, so a failed hand-over
        // falls back to a fresh launch.
        var shouldStartNewFleet = runningFleet == null
        runningFleet?.let { proc ->
            // hand the URL over to the already running instance
            runInterruptible(Dispatchers.IO) {
                try {
                    // The message is the JSON OpenUrlRequest holding the URI and the instance's
                    // secret, written with the platform default charset.
                    Socket("127.0.0.1", proc.port).use { socket ->
                        val writer = socket.getOutputStream()
                        val msg = Json.encodeToString(OpenUrlRequest.serializer(), OpenUrlRequest(uri.toString(), proc.secret))
                        Logger.info("Sending `$uri` via socket: $socket")
                        writer.write(msg.toByteArray(Charset.defaultCharset()))
                        writer.flush()
                    }
                } catch (t: Throwable) {
                    Logger.info(t) { "Can't send a notification to the already running Fleet" }
                    shouldStartNewFleet = true
                }
            }
        }
        if (shouldStartNewFleet) {
            toolLauncher.launchTool(existingId, uri.toString())
        }
    }

    private fun getRunning(existing: ChannelState): ProcData? {
        // On Linux with XDG_CACHE_HOME unset and home /home/u, this gives
        // /home/u/.cache/JetBrains/Fleet; on Mac it gives ~/Library/Caches/JetBrains/Fleet.
        val cachesDir = platformPath("Caches", "LOCALAPPDATA", "", "XDG_CACHE_HOME", ".cache", "")
        val proc = File(cachesDir, "proc")
        // Entry names are process IDs; a missing directory makes list return null, giving an empty
        // set and so no running instance.
        val pids = proc.list()?.toSet() ?: emptySet()
        val streamExecutable = existing.channel.installationDirectory.toString()
        val runningFleetPid =
            ProcessHandle.allProcesses().filter { pids.contains(it.pid().toString()) }.filter {
                it.info().command().orElse("").also { command ->
                    Logger.info("Trying to match command: `$command` with install dir: `$streamExecutable`")
                }.contains(streamExecutable)
            }.findFirst().map { handle ->
                Json.decodeFromString(ProcData.serializer(), File(proc, handle.pid().toString()).readText())
            }.orElse(null)
        Logger.info("Running Fleet is: `$runningFleetPid`")
        return runningFleetPid
    }

    private fun platformPath(macDir: String, winVar: String, winSub: String, xdgVar: String, xdgDfl: String, xdgSub: String): String {
        val home = System.getProperty("user.home")
        val path = when (OS.type) {
            OS.Type.Mac -> "$home/Library/$macDir/JetBrains/Fleet"
            OS.Type.Windows -> {
                "${System.getenv(winVar)?.ifEmpty { null } ?: "$home\\AppData\\${if (winVar.startsWith("LOCAL")) "Local" else "Roaming"}"}\\JetBrains\\Fleet"
                    .let { if (winSub.isNotEmpty()) "$it\\$winSub" else it }
            }
            OS.Type.Linux -> {
                "${System.getenv(xdgVar)?.ifEmpty { null } ?: "$home/$xdgDfl"}/JetBrains/Fleet"
                    .let { if (xdgSub.isNotEmpty()) "$it/$xdgSub" else it }
            }
            else -> error("Unknown OS")
        }
        return path
    }
}
