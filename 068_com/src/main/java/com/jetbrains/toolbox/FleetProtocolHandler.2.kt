/*
 * Makes sure the build named in a link's query is installed, then either forwards the link to a
 * running instance of that build or launches the build with the link. handle waits for local
 * detection and for any install already in progress, falls back to tryInstall, and passes the
 * result to startFleetIfRequired. getRunning finds a live process by matching pid-named files in a
 * platform directory against process commands that contain the build's install directory. Text
 * constants come from tables that StringCipher decodes once per holder object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.fleet.OpenUrlRequest
import com.jetbrains.toolbox.fleet.ProcData
import com.jetbrains.toolbox.i18n.i18n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.tinylog.kotlin.Logger
import java.io.File
import java.net.Socket
import java.net.URI
import java.nio.charset.Charset

class FleetProtocolHandler(
  private val locals: LocalApplications,
  private val remote: RemoteApplications,
  private val pendingActions: ApplicationPendingActions,
  private val notifications: Notifications,
  private val uiGlobalState: UIGlobalState,
  private val fleetManager: FleetManager,
  private val applicationManager: ApplicationManager,
  private val osIntegrationManager: OSIntegrationManager
) : ProtocolHandler {

  override fun canHandle(uri: URI): Boolean {
    return uri.host == StartFleetStrings.strings[8]
  }

  override suspend fun handle(uri: URI) {
    val query = parseQuery(uri)
    // A link without the version parameter is ignored.
    val version = query[StartFleetStrings.strings[24]] as String? ?: return
    locals.awaitInitialDetection()
    val existing = fleetManager.findRequiredBuild(version)
    if (existing == null) {
      applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.INSTALL_VIA_LINK)
      val installing = fleetManager.getInstalling(version)
      if (installing != null) {
        uiGlobalState.showWindow()
        val action = pendingActions.isUnderProgress(installing)
        action?.awaitFinish()
      }
    }
    // This lookup runs a second time because an install awaited above may have finished, so
    // tryInstall only runs when the build is still missing.
    val ready = fleetManager.findRequiredBuild(version) ?: tryInstall(version)
    if (ready != null) {
      startFleetIfRequired(ready, uri)
    }
  }

  /**
   * Returns null without installing when the remote feed has no build for this version: it opens a
   * fixed URL if no build exists anywhere, and otherwise shows an error. On success it installs,
   * prunes older builds and returns the fresh local entry.
   */
  private suspend fun tryInstall(version: String): LocalFeedItem? {
    remote.awaitFirstFeedUpdate()
    Logger.info(StartFleetStrings.strings[31] + version + StartFleetStrings.strings[10])
    if (fleetManager.getRemote(version) == null) {
      if (!fleetManager.isAnyBuildExists()) {
        osIntegrationManager.openUrl(StartFleetStrings.strings[12])
        Logger.info(StartFleetStrings.strings[11] + version)
        return null
      }

      if (fleetManager.isAnyLocalBuildExists()) {
        Logger.info(StartFleetStrings.strings[25])
      }

      if (fleetManager.isAnyRemoteBuildExists()) {
        Logger.info(StartFleetStrings.strings[17])
      }

      val errorMessage = i18n.tr(StartFleetStrings.strings[23], version)
      notifications.showErrorMessage(errorMessage)
      return null
    }
    uiGlobalState.showWindow()
    fleetManager.install(version)
    fleetManager.removeOldBuilds(version)
    return fleetManager.findRequiredBuild(version)
  }

  private suspend fun startFleetIfRequired(existing: LocalFeedItem, uri: URI) {
    val running = getRunning(existing)
    // This is a var because the socket block sets it when forwarding fails, so the build is
    // launched instead.
    var shouldStartNewFleet = running == null
    if (running != null) {
      // The socket calls block, so they run on the IO dispatcher and can be cancelled with the
      // coroutine.
      runInterruptible(Dispatchers.IO) {
        try {
          val socket = Socket(OpenUrlStrings.strings[0], running.port)
          socket.use {
            val os = it.getOutputStream()
            val openUrlData = OpenUrlRequest(
              uri.toString(),
              running.secret
            )
            // The JSON request, which carries the running process's secret, is written in the
            // default charset with no length prefix, and use closes the socket afterwards.
            val message = Json.encodeToString<OpenUrlRequest>(openUrlData)
            Logger.info(OpenUrlStrings.strings[1] + uri + OpenUrlStrings.strings[4] + socket)
            val charset = Charset.defaultCharset()
            os.write(message.toByteArray(charset))
            os.flush()
          }
        } catch (throwable: Throwable) {
          Logger.info(throwable) { LogMessage.message }
          shouldStartNewFleet = true
        }
      }

    }
    if (shouldStartNewFleet) {
      locals.run(existing).start(listOf(uri.toString()))
    }
  }

  private fun getRunning(existing: LocalFeedItem): ProcData? {
    val platformLocation = platformPath(
      StartFleetStrings.strings[26],
      StartFleetStrings.strings[13],
      "",
      StartFleetStrings.strings[32],
      StartFleetStrings.strings[29],
      ""
    )
    val runningDir = File(platformLocation, StartFleetStrings.strings[1])
    // list() returns null when the directory is missing, which gives an empty set, so no process
    // matches.
    val runningPids = runningDir.list()?.toSet() ?: emptySet()
    val value = ProcessHandle.allProcesses()
      .filter { it.pid().toString() in runningPids }
      .filter {
        val cmd = it.info().command().orElse("")
        val installDir = existing.installDir
        Logger.info(StartFleetStrings.strings[14] + cmd + StartFleetStrings.strings[21] + installDir + "")
        // This is a substring test, so any process whose command path contains the install
        // directory counts as this build.
        cmd.contains(existing.installDir)
      }
      .findFirst()
      .map {
        // Only the first matching process is read. The file named by its pid holds that process's
        // ProcData as JSON.
        jsonx.decodeFromString<ProcData>(ProcData.Companion.serializer(), File(runningDir, it.pid().toString()).readText())
      }
      .orElse(null)
    Logger.info(StartFleetStrings.strings[2] + value + "")
    return value
  }

  private object StringCipher {
    /**
     * Only a one-character text gets its first character XORed with flip. Longer texts are
     * returned unchanged.
     */
    fun prepare(text: String, flip: Int): CharArray {
      val chars = text.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor flip).toChar()
      }
      return chars
    }

    fun decode(seed: Int, chars: CharArray, masks: IntArray): String {
      for (i in chars.indices) {
        // Each character is XORed with seed XOR masks[i % 7]. For example, with seed 77 at i = 8
        // the key is 77 XOR 106 = 39.
        chars[i] = (chars[i].code xor (seed xor masks[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    // Decodes two packed tables: each first segment has a fixed length, every later segment is preceded by a length char.
    fun decodeTable(
      count: Int,
      first: String,
      firstSeed: Int,
      firstLength: Int,
      second: String,
      secondSeed: Int,
      secondLength: Int,
      flip: Int,
      masks: IntArray
    ): Array<String> {
      val result = arrayOfNulls<String>(count)
      var index = 0
      var table = first
      var seed = firstSeed
      var segment = firstLength
      // offset starts at -1 and is incremented before each read. With firstLength 20, characters 0
      // to 19 are read, character 20 gives the next length, and the next segment starts at 21.
      var offset = -1
      var onSecond = false
      while (true) {
        offset++
        result[index++] = decode(seed, prepare(table.substring(offset, offset + segment), flip), masks)
        offset += segment
        if (offset < table.length) {
          segment = table[offset].code
          continue
        }
        // The second table is read once. count must equal the total number of segments in both
        // tables.
        if (onSecond) break
        table = second
        seed = secondSeed
        segment = secondLength
        offset = -1
        onSecond = true
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }
  }

  private object StartFleetStrings {
    /**
     * The table is decoded once, on the first access to this object.
     */
    val strings: Array<String> = strings()

    fun strings(): Array<String> {
      return StringCipher.decodeTable(
        33,
        "", 77, 20,
        "", 102, 12,
        0x23,
        intArrayOf(31, 106, 91, 30, 20, 107, 35)
      )
    }
  }

  private object OpenUrlStrings {
    val strings: Array<String> = strings()

    fun strings(): Array<String> {
      return StringCipher.decodeTable(
        6,
        "", 32, 9,
        "", 93, 14,
        0x30,
        intArrayOf(10, 41, 99, 35, 116, 108, 48)
      )
    }
  }

  private object LogMessage {
    val message: String = message()

    fun message(): String {
      // Decodes a single text with seed 72 and its own masks.
      return StringCipher.decode(72, StringCipher.prepare("", 0x3e), intArrayOf(113, 39, 4, 27, 97, 88, 62))
    }
  }
}
