/*
 * Launches an installed application item by choosing a launch route from the operating system and
 * the item's package description, then running the resolved executable. On a Mac, start first
 * tries the disk-image route, and a thrown error falls back to dispatch by package type. A
 * non-empty command comes first in that dispatch, then the package type. Every successful route
 * ends in executeProcess, which either waits for the process or forks it with a run-as mode. The
 * mode comes from the item's own flag or, failing that, from channel settings loaded
 * synchronously. The fixed texts and paths used throughout come from the STRINGS table, which the
 * companion init fills once.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.feed.ApplicationPackageType
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger
import java.io.File

class ApplicationRunAction(private val item: LocalFeedItem, private val appSettings: ChannelSettingsManager) {
  /**
   * Only a thrown error from the first dmgExecute falls through to the dispatch below. If
   * dmgExecute returns through errorResult instead, start ends there, so a Dmg package that threw
   * is tried a second time.
   */
  fun start(arguments: List<String>, wait: Boolean = false, background: Boolean = false, additionalEnvironment: Map<String, String> = emptyMap()) {
    Logger.info("${STRINGS[28]}${item.feedItem}${STRINGS[16]}${item.installDir}${STRINGS[5]}$arguments");

      if (OS.isMac()) {
        try {
          return dmgExecute(arguments, wait, background, additionalEnvironment)
        }
        catch (e: Throwable) {
          Logger.info("${STRINGS[9]}${item.applicationDir}${STRINGS[1]}${e.message}")
        }
      }

    item.feedItem.`package`.let {
      return when {
        it.command != "" -> executeCommand(it.command, arguments, wait, additionalEnvironment)
        it.type == ApplicationPackageType.Dmg -> dmgExecute(arguments, wait, background, additionalEnvironment)
        // Run and Copy packages share executeRun, which refuses every platform but Windows.
        it.type == ApplicationPackageType.Run || it.type == ApplicationPackageType.Copy -> executeRun(arguments, wait, additionalEnvironment)
        else -> {
          Logger.error("${STRINGS[25]}${it.toJson()}")
          return errorResult("${STRINGS[23]}${it.type}${STRINGS[20]}")
        }
      }
    }
  }
  fun startActivateFrame() {
    // With no arguments, dmgExecute adds neither the package arguments nor the separator.
    return start(emptyList())
  }

  fun startActivateProject(projectPath: String) {
    // The project path must exist before anything is launched; otherwise an exception is thrown.
    if (!File(projectPath).exists()) {
      throw Exception("${STRINGS[14]}${projectPath}")
    }
    start(listOf(projectPath))
  }

  fun startActivateProtocol(url: String) {
    start(listOf(url))
  }

  private fun dmgExecute(arguments: List<String>, wait: Boolean, background: Boolean, additionalEnvironment: Map<String, String>) {
    if (!OS.isMac()) {
      return errorResult(STRINGS[18])
    }

    val installDir = File(item.installDir)

    if (!installDir.exists())
      return errorResult("${STRINGS[10]}${installDir.canonicalPath}")


    // Either the bundle is searched for under installDir, or installDir itself must end with the
    // suffix held in STRINGS[29].
    val applicationManifestDir = if (item.feedItem.`package`.lookingAppUnderInstallDir) {
      installDir.getMacAppUnderDirectory()
    } else {
      if (!installDir.canonicalPath.endsWith(STRINGS[29]))
        return errorResult("${STRINGS[15]}${installDir.canonicalPath}")

      installDir
    }

    Logger.debug("${STRINGS[26]}${applicationManifestDir}")

    // In background mode, the executable resolved from the plist is run directly. Package
    // arguments are prepended only when the caller passed some. A null resolution falls through to
    // the routes below.
    if(background) {
      PlistHelper.resolveExecutablePath(item.applicationDir)?.let {
        return executeProcess(it, if(arguments.isNotEmpty())
          item.feedItem.`package`.arguments + arguments
          else
          emptyList(), wait, additionalEnvironment)
      }
    }

    if(!item.feedItem.`package`.command.isNullOrEmpty()) {
      // If the file built by div does not exist, the plist executable is used instead. If both are
      // missing, the generic launch below runs.
      div(item.applicationDir, item.feedItem.`package`.command).let {
        val file = if (it.exists()) {
          it
        } else {
          PlistHelper.resolveExecutablePath(item.applicationDir)
        }

        if (file != null) {
          return executeProcess(file, (item.feedItem.`package`.arguments + arguments), wait, additionalEnvironment)
        }
      }
    }

    // Example: with caller arguments ["p"] and package arguments ["-x"], args becomes
    // [STRINGS[32], bundle path, STRINGS[2], "-x", "p"].
    val args = mutableListOf(
      STRINGS[32], applicationManifestDir.canonicalPath
    )

    if (arguments.isNotEmpty()) {
      args.add(STRINGS[2])
      args.addAll(item.feedItem.`package`.arguments)
      args.addAll(arguments)
    }

    executeProcess(File(STRINGS[3]), args, wait, additionalEnvironment);
  }

  private fun executeCommand(execPath: String, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
    // The command path is resolved by getPathUnderRootDirectory against installDir. Package
    // arguments always precede the caller's.
    val file = getPathUnderRootDirectory(File(item.installDir), execPath);
    executeProcess(file, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
  }

  private fun executeRun(arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
    if (!OS.isWindows()) {
      return errorResult(STRINGS[12]);
    }
    val installDir = File(item.installDir)

    if (!installDir.exists()) {
      return errorResult("${STRINGS[30]}${installDir.canonicalPath}")
    }

    // listFiles returns null when installDir is not a readable directory.
    val matchingFiles = installDir.listFiles { f -> f.name.endsWith(STRINGS[4]) }

    // Exactly one matching file is required. With zero or several, the error names whatever was
    // found, or "null".
    if (matchingFiles == null || matchingFiles.size != 1) {
      val message = "${STRINGS[22]}${matchingFiles?.joinToString(STRINGS[0])}"
      Logger.debug(message)
      return errorResult(message);
    }

    val file = matchingFiles.first();

    Logger.debug("${STRINGS[31]}${file}");
    executeProcess(file, item.feedItem.`package`.arguments + arguments, wait, additionalEnvironment)
  }

  private fun executeProcess(path: File, arguments: List<String>, wait: Boolean, additionalEnvironment: Map<String, String>) {
    // The process runs from the executable's own folder.
    val workingDirectory = path.parentFile

    if (wait) {
      // Only the forked path asks for a run-as mode; a waited process ignores it.
      Processes.executeProcessAndWait(path, arguments, workingDirectory, additionalEnvironment)
    } else {
      Processes.forkProcessNoWait(path, arguments, workingDirectory, additionalEnvironment, isRunAsAdministrator())
    }
  }

  private fun isRunAsAdministrator(): RunAsMode {
    if(item.runAsAdministrator) {
      return RunAsMode.RunAsAdministrator
    }

    // runBlocking suspends the calling thread until the settings are loaded.
    val settings = runBlocking {
      appSettings.loadChannelSettings(item)
    }

    // With no stored settings, the process runs as the user.
    if(settings == null) {
      return RunAsMode.RunAsUser
    }

    return if(settings.runAsAdmin) {
      RunAsMode.RunAsAdministrator
    } else {
      RunAsMode.RunAsUser
    }
  }

  companion object {
    /**
     * Filled strictly in decode order by init, so every index used above depends on that order.
     */
    private val STRINGS = Array(33) { "" }

    // Builds the encoded string table from two length-prefixed blocks, each with its own key.
    init {
      // After each entry, the char at pos gives the next chunk's length. When the first block runs
      // out, data, pos and the length reset for the second block, and the loop ends when the
      // second block is exhausted. More than 33 entries would overflow STRINGS.
      var count = 0
      var data = ""
      var dataLength = data.length
      var chunkLength = 2
      var pos = -1
      outer@ while (true) {
        var key = 4
        pos++
        var chunk = data.substring(pos, pos + chunkLength)
        var secondBlock = false
        while (true) {
          val decoded = decode(key, prepare(chunk))
          STRINGS[count++] = decoded
          pos += chunkLength
          if (secondBlock) {
            if (pos < dataLength) {
              chunkLength = data[pos].code
            } else {
              break@outer
            }
          } else {
            if (pos < dataLength) {
              chunkLength = data[pos].code
              continue@outer
            }
            data = ""
            dataLength = data.length
            chunkLength = 18
            pos = -1
          }
          key = 52
          pos++
          chunk = data.substring(pos, pos + chunkLength)
          secondBlock = true
        }
      }
    }

    private fun prepare(s: String): CharArray {
      val chars = s.toCharArray()
      // Only single-char chunks get an extra XOR on their only char; longer chunks pass through
      // unchanged.
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0xc).toChar()
      }
      return chars
    }

    // XORs each char with the key combined with a position-dependent mask.
    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven positions.
        val mask = when (index % 7) {
          0 -> 48
          1 -> 45
          2 -> 19
          3 -> 127
          4 -> 120
          5 -> 27
          else -> 12
        }
        // Decoding happens in place in the array from prepare, and intern shares equal results.
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
