/*
 * Installs and maintains the application on Linux: install copies the binary at installPath to a
 * temporary file beside the chosen target, swaps it into place, marks it executable and then
 * passes the outcome to installBinary. Startup is switched by creating or deleting an entry under
 * the shared directory, and files and URLs are handed to executables found through
 * ToolboxPaths.findExecutable. Every literal string comes from the table g, which the companion
 * fills once when it is loaded.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.Yw
import kotlin.b.pM
import kotlin.h.vF
import kotlin.text.StringsKt
import org.tinylog.kotlin.Logger

class LinuxUpdateInstaller(commandLine: ReleaseMetadata, logFile: File, private val installPath: String = System.getenv(g[3]) ?: ToolboxPaths.getInstallDataDir().absolutePath) :
  BaseInstaller(commandLine, logFile) {

  companion object : EnvironmentSetup() {
    /**
     * Filled at companion load, before any instance member can read its indices.
     */
    private val g: Array<String> = decodeStrings()

    // The strings are kept XOR-encoded in two blobs of length-prefixed segments.
    private fun decodeStrings(): Array<String> {
      // The two blobs share one 41-slot array; the second continues at the index the first
      // returns.
      val decoded = arrayOfNulls<String>(41)
      val next = decodeBlob("", '\u0011'.code, 32, decoded, 0)
      decodeBlob("", '"'.code, 93, decoded, next)
      @Suppress("UNCHECKED_CAST")
      return decoded as Array<String>
    }

    // The first segment length is given; every later segment is preceded by a char holding its length.
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
      var index = start
      var length = firstLength
      var offset = 0
      var hasNext = true
      while (hasNext) {
        // Each segment is decoded on its own, so a segment's length decides where the next length
        // char sits.
        out[index++] = xorDecode(key, flipSingleChar(blob.substring(offset, offset + length)))
        offset += length
        hasNext = offset < blob.length
        if (hasNext) {
          length = blob[offset].code
          offset++
        }
      }
      return index
    }

    // A one-character segment carries an extra XOR with 0x6f.
    private fun flipSingleChar(segment: String): CharArray {
      val chars = segment.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6f).toChar()
      }
      return chars
    }

    private fun xorDecode(key: Int, chars: CharArray): String {
      for (pos in chars.indices) {
        // The mask repeats every 7 positions, and each char is XORed with key xor mask; for
        // example, with key 32 at position 8, 8 % 7 = 1 gives mask 103, so the char is XORed with
        // 71.
        val mask = when (pos % 7) {
          0 -> 111
          1 -> 103
          2 -> 25
          3 -> 35
          4 -> 12
          5 -> 19
          else -> 111
        }
        chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }


  override fun install(installTarget: String) {
    val installParentPath = resolveInstallFile()
    installParentPath.mkdir()
    val installLocation = if (installTarget.isNotEmpty()) {
      // The budget drops by 500 each second of sleep, so this waits at most 6 iterations, about 6
      // seconds, and then continues even if the check still holds.
      var waitTime = 3000
      while (waitTime > 0 && ProcessTools.findPathInDirectories(pM.a(installTarget))) {
        Thread.sleep(1000)
        waitTime -= 500
      }
      installTarget
    } else {
      FileUtils2.resolveChild(installParentPath, ToolboxPaths.getInstallDataDir().name).absolutePath
    }

    Logger.info(g[13] + installLocation)

    val tmpFile = installLocation + g[32]
    var success = true

    try {
      // The new binary is first written to a temporary sibling, so a failed copy leaves any
      // existing target untouched.
      vF.a(File(installPath), File(tmpFile), true)
    } catch (e: Throwable) {
      Logger.c(g[4] + installPath + g[25] + tmpFile)
      success = false;
    }

    val target = File(installLocation)
    if(success && target.exists()) {
      // The old target is deleted first so the rename below does not meet an existing file.
      success = target.delete()
      if (!success) {
        Logger.c(g[0] + installLocation)
      }
    }
    if(success) {
      success = File(tmpFile).renameTo(target)
      if (!success) {Logger.c(g[7] + tmpFile + g[29] + installLocation)}
    }
    // This runs on failure as well, and installBinary still receives the flag before the error is
    // reported.
    target.setExecutable(true)
    installBinary(resolveInstallFile(), success)
    if (!success) {ErrorReporter.report(g[34]);throw Yw()}
  }

  override fun cleanup() {
    val metaData = FileUtils2.resolveChild(ToolboxPaths.getToolboxDir(), g[21])
    setStartupEnabled(false)
    metaData.delete()
  }
  override fun applyStartupSetting(runOnStartup: Boolean) {
    if(settings.isExternallyManaged()) {
      return
    }
    val installFile = resolveInstallFile().absolutePath

    // When the running path and the resolved install file fail this check, it reinstalls to the
    // selected target and throws, so the startup setting is never applied from this copy.
    if(!StringsKt.a(installPath, installFile)) {
      Logger.info(g[24])
      install(settings.getSelectedId())
      throw ToolboxException(g[5])
    }

    Companion.installBundle()
    super.applyStartupSetting(runOnStartup)
  }

  private fun resolveInstallFile() : File {
    val installParentPath = ToolboxPaths.getBinDir()
    val path = FileUtils2.resolveChild(installParentPath, g[8])
    try {
      // toRealPath resolves symlinks and throws when the file is missing, so the fallback returns
      // the unresolved path.
      val realPath = path.toPath().toRealPath()
      Logger.info(g[18] + realPath)
      return realPath.toFile()
    } catch (e: Throwable) {
      Logger.info(g[30] + e.message)
      return path
    }
  }

  override fun setStartupEnabled(enabled: Boolean) {
    if (enabled)
      {
        val AUTOSTART_DIR = FileUtils2.resolveChild(ToolboxPaths.getSharedDir(), g[2])
        if (!AUTOSTART_DIR.exists()) {
          // mkdir creates only the last level, so the shared directory must already exist.
          AUTOSTART_DIR.mkdir()
        }
        Companion.configure(AUTOSTART_DIR, true)
      } else {
        val toolboxDir = ToolboxPaths.getSharedDir()
        val configDir = FileUtils2.resolveChild(toolboxDir, g[10])
        val file = FileUtils2.resolveChild(configDir, g[15])
        file.delete()
      }
  }

  override fun registerFile(filename: String) {
    val filePath = ToolboxPaths.findExecutable(g[12])
    if (filePath != null) {
      // The second tool is only tried when the first is not found; it receives the file's parent
      // directory, not the file.
      ProcessTools.executeAs(filePath, pM.a(filename), null, null, ElevationMode.RunAsUser)
      return
    }
    val filePath2= ToolboxPaths.findExecutable(g[11])
    if (filePath2 != null) {
      ProcessTools.executeAs(filePath2, pM.a(File(filename).parent), null, null, ElevationMode.RunAsUser)
    }
  }

  override fun openUrl(url: String) {
    if(utils.tryOpenUrl(g[27], url)) {
      return
    }
    // The second opener is tried only when this check on the home environment passes; otherwise
    // the superclass handles the URL.
    if (StringsKt.d(SystemInfo.getEnvHome(), g[6], true)) {
      if(utils.tryOpenUrl(g[38], url)) {
        return
      }
    }
    Logger.info(g[23] + url + g[31])
    super.openUrl(url)
  }

  override fun getName2(): String {
    val tool = ToolboxPaths.findExecutable(g[28])
    // Returns one of two names, depending on whether the tool resolves to an existing regular
    // file.
    if (tool?.isFile == true && tool.exists()) {
      return g[26]
    }
    return g[16]
  }

  override fun createInstaller(v: ChannelSettingsStore, manager: SettingsManager): DesktopEntryCache {
    return DesktopEntryCache(ToolboxPaths.getToolboxDir().path, v)
  }
}
