/*
 * Starts an installed application's executable with a caller's argument list, choosing how to find
 * it from the launch request's patch settings. A non-empty relative key, a directory route guarded
 * by PlatformInfo.isMac(), or a lookup of one matching file guarded by PlatformInfo.isWindows()
 * can each be chosen. Every route ends in launch, which either runs the file with a timeout or
 * runs it under an ExecutionMode picked by resolveElevation. That mode is administrator when
 * auto-update is set, and otherwise comes from a record read through the LocalFileStore.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sF
import kotlin.b.sU
import kotlin.b.te
import kotlin.text.StringsKt
import org.tinylog.a.W7

class ToolboxInstaller(private val launchRequest: InstalledApp,
                       private val elevationResolver: LocalFileStore) {
  fun run() {
    execute(sU.a())
  }

  fun runPath(s: String) {
    // runPath checks that the path exists before delegating, while runFile passes its argument on
    // unchecked.
    if (!File(s).exists()) throw Exception(strings[24] + s)
    execute(sU.a(s))
  }

  fun runFile(s: String) {
    execute(sU.a(s))
  }

  fun execute(list: List<String>, skipElevation: Boolean = false, fromHome: Boolean = false, env: Map<String, String> = te.a()) {
    W7.i.b("${strings[4]}${launchRequest.settings}${strings[34]}${launchRequest.installPath}${strings[30]}${launchRequest.settings.summary()}")
    val nq1 = launchRequest.settings.patch
    val s = nq1.key
    // A non-empty patch key takes priority over the patch name, so a request with both always goes
    // through runChild.
    if (s != "") {
      runChild(s, list, skipElevation, env)
      return
    }
    if (nq1.name == strings[6]) {
      runInDirectory(list, skipElevation, fromHome, env)
      return
    }
    // Any other name is logged with the patch tree and then reported through
    // ErrorReporter.throwWrapped.
    if (!(nq1.name == strings[33]) && !(nq1.name == strings[28])) {
      W7.i.d("${strings[16]}${nq1.tree}")
      ErrorReporter.throwWrapped("${strings[32]}${nq1.name}${strings[3]}")
    }
    runFromFilteredFiles(list, skipElevation, env)
  }

  private fun runInDirectory(list: List<String>, skipElevation: Boolean, fromHome: Boolean, env: Map<String, String>) {
    if (!PlatformInfo.isMac())
      ErrorReporter.throwWrapped(strings[19])
    val file = File(launchRequest.installPath)
    if (!file.exists())
      ErrorReporter.throwWrapped(strings[10] + file.canonicalPath)
    val file1: File
    // When this flag from the patch tree holds, the single child that FileUtils.findOnlyChild
    // finds is used; otherwise the install directory itself must pass a check on its canonical
    // path.
    if (JsonKt.asBoolean(launchRequest.settings.patch.tree.getValue(strings[17]), true)) {
      file1 = FileUtils.findOnlyChild(file)
    } else {
      val canonicalPath = file.canonicalPath
      if (!StringsKt.b(canonicalPath, strings[1], false, 2, null))
        ErrorReporter.throwWrapped(strings[8] + file.canonicalPath)
      file1 = file
    }
    val file2 = file1
    W7.i.a(strings[13] + file2)
    // fromHome is honoured only on this route: a file found from the home directory is launched
    // directly, and the fixed executable is used only when none is found.
    if (fromHome) {
      val file3 = DocumentBuilders.findFile(launchRequest.homeDirectory)
      if (file3 != null) {
        launch(file3, if (list.isNotEmpty()) sU.b(launchRequest.settings.patch.names, list) else sU.a(), skipElevation, env)
        return
      }
    }
    // The command starts with a fixed option and the target's canonical path. Patch names and
    // caller arguments follow a further fixed entry only when there are caller arguments, so an
    // empty list leaves just those two entries.
    val list1 = sU.c(strings[11], file2.canonicalPath)
    if (list.isNotEmpty()) {
      list1.add(strings[23])
      list1.addAll(launchRequest.settings.patch.names)
      list1.addAll(list)
    }
    launch(File(strings[2]), list1, skipElevation, env)
  }

  private fun runChild(s: String, list: List<String>, skipElevation: Boolean, env: Map<String, String>) {
    // FileUtils.resolveInside resolves the key against the install directory.
    launch(FileUtils.resolveInside(File(launchRequest.installPath), s),
            sU.b(launchRequest.settings.patch.names, list),
            skipElevation, env)
  }

  private fun runFromFilteredFiles(list: List<String>, skipElevation: Boolean, env: Map<String, String>) {
    if (!PlatformInfo.isWindows()) ErrorReporter.throwWrapped(strings[20])
    val file = File(launchRequest.installPath)
    if (!file.exists()) ErrorReporter.throwWrapped(strings[14] + file.canonicalPath)
    // Exactly one entry must match. An empty result, several matches or a null listing are logged
    // and reported, and the listing goes into the message when there is one.
    val files = file.listFiles(MatchingFileFilter.instance)
    if (files == null || files.size != 1) {
      val s = strings[0] + (if (files != null) sF.a(files, strings[7], null, null, 0, null, null, 62, null) else null)
      W7.i.a(s)
      ErrorReporter.throwWrapped(s)
    }
    var file1: File = sF.c(files)
    W7.i.a(strings[12] + file1)
    launch(file1, sU.b(launchRequest.settings.patch.names, list), skipElevation, env)
  }

  private fun launch(file: File, list: List<String>, skipElevation: Boolean, env: Map<String, String>) {
    // The executable's parent directory is the working directory on both branches.
    val parentFile = file.parentFile
    if (skipElevation) {
      ShellExecutor.instance.runWithTimeout(file, list, parentFile, env)
      return
    }
    val bb1 = resolveElevation()
    ShellExecutor.instance.runWithMode(file, list, parentFile, env, bb1)
  }

  private fun resolveElevation(): ExecutionMode {
    // Comparing with true treats a null flag as false; an auto-updating request runs as
    // administrator without consulting the store.
    if (launchRequest.autoUpdate == true) return ExecutionMode.RunAsAdministrator
    var r = elevationResolver.read(launchRequest)
    if (r == null) return ExecutionMode.RunAsUser
    // A missing record, a missing key or an unreadable boolean each fall back to RunAsUser, and
    // only the last case is logged.
    if (!ItemDescriptorSource.reader.containsKey(r, strings[21])) return ExecutionMode.RunAsUser
    val b = ItemDescriptorSource.reader.readBoolean(r, strings[26])
    if (b == null) {
      W7.i.d("${strings[22]}${launchRequest.channelInfo.description}")
      return ExecutionMode.RunAsUser
    }
    return if (b) ExecutionMode.RunAsAdministrator else ExecutionMode.RunAsUser
  }

  companion object {
    private val strings: Array<String>

    // The string table is stored encoded in two length-prefixed segments and decoded on class load.
    init {
      val decoded = arrayOfNulls<String>(35)
      var count = 0
      // The first segment returns the next free index, so the second segment continues filling the
      // 35 slots from there.
      count = decodeSegment("", '\u0016', 85, decoded, count)
      decodeSegment("", '\u0003', 47, decoded, count)
      @Suppress("UNCHECKED_CAST")
      strings = decoded as Array<String>
    }

    private fun decodeSegment(data: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength.toInt()
      var pos = -1
      while (true) {
        pos++
        target[count++] = decode(key, toChars(data.substring(pos, pos + length)))
        pos += length
        // Returning the index here gives the caller the next free slot.
        if (pos >= data.length) return count
        length = data[pos].toInt()
      }
    }

    private fun toChars(s: String): CharArray {
      val chars = s.toCharArray()
      if (chars.size < 2) {
        // Single-character records get this extra XOR before the shared decode.
        chars[0] = (chars[0].toInt() xor 0x29).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask cycles every seven characters. With key 85, index 0 is XORed with 85 xor 19,
        // which is 70.
        val mask = when (index % 7) {
          0 -> 19
          1 -> 88
          2 -> 124
          3 -> 86
          4 -> 1
          5 -> 32
          else -> 41
        }
        chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }
}
