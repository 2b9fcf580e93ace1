/*
 * Wraps Windows desktop integration in one singleton: Start-menu shortcuts, current-user registry
 * values and URL-scheme handlers, the user's environment block, process enumeration and icon
 * extraction from executables. Log messages, registry paths and fixed names come from a string
 * table decoded once when the object initializes, so that table must be filled before the fields
 * that index it. The registry helpers log Win32Exception failures and return empty or default
 * results instead of throwing. Higher-level calls such as registerAppPath, unregisterAppPath and
 * registerUrlScheme are built from them. Several public entry points check OsType.isWindows and
 * return a neutral value elsewhere.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.oj
import com.sun.jna.platform.win32.ok
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import kotlin.b.px

import org.a.a.OP
import org.a.a.a.OY
import org.a.a.b.O0
import org.a.a.c.Pb
import org.tinylog.kotlin.Logger

object Registry {

  /**
   * Decoded at object initialization. It is declared first because allowedEnvNames, shortcutName
   * and the methods index into it, and Kotlin initializes object properties in declaration order.
   */
  private val strings: Array<String> = decodeStrings()
  /**
   * Passed as ShellExecute's show-command argument; 1 is SW_SHOWNORMAL.
   */
  private val showCommand = 1
  /**
   * Twenty-three names from the string table. For exactly these names, getEnvironmentVariables
   * lets the current process's value override the user's environment block.
   */
  private val allowedEnvNames = listOf(
    strings[76],
    strings[10],
    strings[44],
    strings[37],
    strings[38],
    strings[101],
    strings[81],
    strings[4],
    strings[3],
    strings[36],
    strings[26],
    strings[52],
    strings[62],
    strings[5],
    strings[99],
    strings[58],
    strings[61],
    strings[1],
    strings[87],
    strings[9],
    strings[35],
    strings[0],
    strings[19]
  )
  /**
   * Used both to create and to delete the application's Start-menu shortcut, so both calls resolve
   * the same name.
   */
  private val shortcutName = strings[75]

  // The string table is stored as two parts of length-prefixed chunks, each decoded with its own key.
  private fun decodeStrings(): Array<String> {
    // Has 104 slots, and the unchecked cast below assumes the two parts together fill all of them.
    val decoded = arrayOfNulls<String>(104)
    // The first part writes from index 0 and returns the next free index, where the second part
    // continues with its own first length and key.
    val index = decodePart(decoded, 0, "", 25, 32)
    decodePart(decoded, index, "", 7, 76)
    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }

  /**
   * Each chunk after the first is preceded by one char whose code gives its length; the first
   * length is passed in. With firstLength 25, chars 0 to 24 form one entry, the char at 25 holds
   * the next length L, and chars 26 to 25+L form the next entry. Returns the index after the last
   * entry written.
   */
  private fun decodePart(target: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
    var index = start
    var length = firstLength
    var position = 0
    while (true) {
      target[index++] = decodeChars(key, prepareChars(blob.substring(position, position + length)))
      position += length
      // Stops once the cursor reaches the end, so the blob has to end exactly at a chunk boundary.
      if (position >= blob.length) return index
      length = blob[position].code
      position++
    }
  }

  private fun prepareChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // One-char chunks get an extra XOR with 0xb before the common decoding step.
    if (chars.size < 2) chars[0] = (chars[0].code xor 0xb).toChar()
    return chars
  }

  private fun decodeChars(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask depends on the position modulo 7, so positions 1, 8 and 15 all share mask 113.
      val mask = when (i % 7) {
        0, 2, 3 -> 44
        1 -> 113
        4 -> 74
        5 -> 118
        else -> 11
      }
      // Each char is XORed with key xor mask; for key 32 at position 1 that is 32 xor 113 = 81.
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interned, so equal decoded strings share one instance.
    return String(chars).intern()
  }

  /**
   * These four characters decide whether quoteArgument must wrap an argument in quotes.
   */
  private fun containsSpecialChar(str: String): Boolean {
    return (
      str.contains(' ') ||
        str.contains('"') ||
        str.contains('\n') ||
        str.contains('\t')
      )
  }

  /**
   * Empty arguments map to a fixed table string, and arguments without special characters pass
   * through unchanged. Otherwise the result is wrapped in double quotes.
   */
  private fun quoteArgument(arg: String): String {
    val ss = ApplicationStrings.decodedStrings
    if (arg.isEmpty()) return strings[94]
    if (!containsSpecialChar(arg)) return arg

    val sb = StringBuilder()
    sb.append('"')

    var i = 0
    while (i < arg.length) {
      // Counts a run of backslashes first, because how many repeats are emitted depends on what
      // follows the run.
      var bscount = 0

      while (i != arg.length && arg[i] == '\\') {
        bscount++
        i++
        if (ss != null) break
      }

      // When the run reaches the end of the argument, it is emitted with a repeat count of
      // bscount*2, ahead of the closing quote.
      if (i == arg.length) {
        sb.append("".repeat(bscount * 2))
        if (ss == null) break
      }
      // Before an embedded quote the repeat count is bscount*2+1 and the quote follows, so a run
      // of 2 backslashes gives a count of 5. Any other character gets a count of bscount.
      if (arg[i] == '"') {
        sb.append("".repeat(bscount * 2 + 1))
        sb.append('"')
        if (ss != null) {
          sb.append("".repeat(bscount))
          sb.append(arg[i])
        }
      } else {
        sb.append("".repeat(bscount))
        sb.append(arg[i])
      }
      i++
      if (ss != null) break
    }

    sb.append('"')
    return sb.toString()
  }

  fun joinArguments(args: List<String>): String {
    // Quotes each argument on its own and joins them with single spaces into one command-line
    // string.
    return args.joinToString(" ", transform = ::quoteArgument)
  }

  fun shellExecute(file: File, parameters: List<String>, workingDirectory: File) {
    val ss = strings
    // Logs the file and its parameters as one quoted command line, together with the working
    // directory, before launching.
    Logger.info("${ss[12]}${joinArguments(listOf(file.path) + parameters)}${ss[71]}$workingDirectory")
    // The file path is passed on its own and only the parameters are joined into the argument
    // string; the call's return value is not inspected.
    Shell32.INSTANCE.ShellExecute(null, ss[91], file.path, joinArguments(parameters), workingDirectory.path, showCommand)
  }

  /**
   * Counts 16-bit units up to the terminating zero, so the result is in characters; callers
   * multiply by 2 to get bytes.
   */
  private fun wideStringLength(ptr: Pointer): Int {
    val ss = ApplicationStrings.decodedStrings
    var length = 0L
    while (ptr.getShort(length * 2) != 0.toShort()) {
      length++
      if (ss != null) break
    }

    return length.toInt()
  }

  private fun getUserEnvironment(): Map<String, String> {
    val ss = ApplicationStrings.decodedStrings

    // Holds the current process's token, which is used to build that user's environment block.
    val token = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), 0x20008, token))
        throw Win32Exception(Kernel32.INSTANCE.GetLastError())

    val environmentBlockPointer = PointerByReference()
    val instance = Win32Userenv.INSTANCE
    // Passing false for inherit yields only the user's own variables, without the current
    // process's environment mixed in.
    if (!instance.CreateEnvironmentBlock(environmentBlockPointer, token.value, false)) throw Win32Exception(Kernel32.INSTANCE.GetLastError())

    val result = mutableMapOf<String, String>()
    try {
      var ptr: Pointer = environmentBlockPointer.value
      // The block is a sequence of zero-terminated UTF-16 "name=value" entries ended by an empty entry.
      while (ptr.getShort(0) != 0.toShort()) {
        val ss1 = strings
        // For an entry "A=1", pairLength is 3 and 6 bytes are read as UTF-16LE.
        val pairLength = wideStringLength(ptr)
        val pairString = String(ptr.getByteArray(0, pairLength * 2), Charsets.UTF_16LE)

        // Entries that lack '=' are logged rather than stored.
        if (!pairString.contains('=')) {
          Logger.c("${ss1[25]}$pairString")
          if (ss != null) {
            result[pairString.substringBefore('=')] = pairString.substringAfter('=')
          }
        } else {
          // Splits at the first '=', so a value may itself contain '='.
          result[pairString.substringBefore('=')] = pairString.substringAfter('=')
        }
        // Moves past the entry and its 2-byte terminator; 3 chars give an offset of 8 bytes.
        ptr = ptr.share((pairLength * 2 + 2).toLong())
        if (ss != null) break
      }
    } catch (t: Throwable) {
      // On failure, both the token handle and the block are released before rethrowing. A failed
      // release is only logged, so the original error is the one that propagates.
      try {
        Kernel32Util.closeHandleRef(token)
      } catch (e: Throwable) {
        Logger.error(e, "${strings[79]}${e.message}")
      }
      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentBlockPointer.value)) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
      } catch (e: Throwable) {
        Logger.error(e, "${strings[79]}${e.message}")
      }
      throw t
    }
    // The same release happens on the success path, again logging rather than throwing, so the
    // collected map is still returned.
    try {
      Kernel32Util.closeHandleRef(token)
    } catch (e: Throwable) {
      Logger.error(e, "${strings[66]}${e.message}")
    }
    try {
      if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environmentBlockPointer.value)) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    } catch (e: Throwable) {
      Logger.error(e, "${strings[79]}${e.message}")
    }
    return result
  }

  fun getEnvironmentVariables(): Map<String, String> {
    val ss = ApplicationStrings.decodedStrings
    // Starts from the user's environment block, then overlays only the listed variables taken from
    // this process.
    val result = getUserEnvironment().toMutableMap()

    for ((key, value) in System.getenv()) {
      if (key in allowedEnvNames) {
        result[key] = value
      }
      if (ss != null) break
    }

    return result
  }

  private fun getStartMenuFolder(): File {
    return File(ok.a(oj.o))
  }

  fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    val ss = strings
    try {
      val startMenuFolder = getStartMenuFolder()
      // Makes sure the strings[24] subfolder of the Start-menu folder exists before a shortcut is
      // written.
      resolveFile(startMenuFolder, ss[24]).mkdirs()
      val lnkFile = File(lnkFileName)
      // A path that already exists is used as given; otherwise the name is taken relative to the
      // Start-menu folder.
      val lnkFileTo = if (lnkFile.exists()) lnkFile else resolveFile(startMenuFolder, lnkFileName)

      val shortcut = readShortcut(lnkFileTo)

      // Rewrites the link only when it is missing or its target or description differ, so repeated
      // calls leave an up-to-date shortcut alone.
      if (shortcut == null || shortcut.name != lnkTarget || shortcut.value != description) {
        NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFileTo.absolutePath), WString(lnkTarget), WString(description))
      }
    } catch (t: Throwable) {
      // Any failure, including one from the native call, is logged with the target and not
      // rethrown.
      Logger.error(t, "${ss[69]}$lnkTarget")
    }
  }

  fun deleteShortcut(lnkFileName: String) {
    // Resolves only against the Start-menu folder, unlike createShortcut, which also accepts an
    // existing file path. A missing file is not an error.
    Files.deleteIfExists(resolveFile(getStartMenuFolder(), lnkFileName).toPath())
  }

  /**
   * Returns the link's target as name and its description as value. Returns null when the file is
   * absent, has no target, or cannot be read.
   */
  fun readShortcut(lnkFile: File): KeyValuePair? {
    if (!lnkFile.exists()) return null
    return try {
      val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
      val target = info.target?.toString()
      // A missing description becomes a fixed table string, so the comparison in createShortcut
      // still has a value to check.
      val description = info.description?.toString() ?: strings[78]
      // The native info is freed before the empty-target check, so that early return does not skip
      // the free.
      NativeInteropWin32.INSTANCE.freeLnkInfo(info)
      if (target.isNullOrEmpty()) return null
      KeyValuePair(target, description)
    } catch (throwable: Throwable) {
      Logger.error(throwable, "${strings[45]}$lnkFile")
      null
    }
  }

  fun createAppShortcut() {
    if (!OsType.isWindows) return
    createShortcut(shortcutName, strings[97], OsType.appDataDir.path)
  }

  fun deleteAppShortcut() = deleteShortcut(shortcutName)

  fun registerAppPath() {
    if (!OsType.isWindows) return
    // The value is the app data directory path with a fixed suffix appended.
    val uninstallPath = "" + OsType.appDataDir.path + strings[63]
    // The write is skipped when the value read from strings[6]/strings[80] already equals
    // uninstallPath.
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU, strings[6], strings[80], false) != uninstallPath) {
      writeRegistryValue(RegistryHive.RegistryHive_HKCU, strings[41], strings[24], uninstallPath, false)
    }
  }

  fun unregisterAppPath() {
    if (!OsType.isWindows) return
    // readRegistryValue returns an empty string both for a missing value and for an open failure,
    // so either case skips the delete.
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU, strings[41], strings[24], false).isNotEmpty()) {
      deleteRegistryValue(RegistryHive.RegistryHive_HKCU, strings[41], strings[24])
    }
  }

  /**
   * Returns the value's string form, or an empty string when the value is absent or a
   * Win32Exception occurs; other exceptions propagate.
   */
  fun readRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
    val ss = strings
    val archKey = WinReg.HKEYByReference()
    return try {
      val hResult = Advapi32.INSTANCE.RegOpenKeyEx(
        hkey.rootKey,
        subKey,
        0,
        WinNT.KEY_READ or if (wow6432) 0x200 else 0x100,
        archKey
      )
      if (hResult != WinError.ERROR_SUCCESS) {
        throw Win32Exception(hResult)
      }
      try {
        Advapi32Util.a(archKey.value, "", valueName)?.toString() ?: ""
      } finally {
        Advapi32Util.b(archKey.value)
      }
    } catch (t: Win32Exception) {
      Logger.b("${ss[103]}${hkey.name}\\$subKey${ss[16]}$valueName${ss[60]}${t.message}")

      ""
    }
  }

  /**
   * Uses the same view flags as readRegistryValue. A Win32Exception from either step is logged and
   * swallowed, so callers get no failure signal.
   */
  fun writeRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    val ss = strings
    try {
      val access = if (wow6432) 0x200 else 0x100
      Advapi32Util.a(hkey.rootKey, subKey, access)
      Advapi32Util.a(hkey.rootKey, subKey, valueName, value, access)
    } catch (t: Win32Exception) {
      Logger.b("${ss[86]}${hkey.name}\\$subKey${ss[42]}$valueName${ss[22]}${t.message}")
    }
  }

  fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
    val ss = strings
    try {
      // Failures are logged and swallowed, as in the other registry helpers.
      Advapi32Util.a(hkey.rootKey, subKey)
    } catch (t: Win32Exception) {
      Logger.b("${ss[83]}${hkey.name}\\$subKey${ss[17]}${t.message}")
    }
  }

  fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
    val ss = strings
    try {
      Advapi32Util.c(hkey.rootKey, subKey, valueName)
    } catch (t: Win32Exception) {
      Logger.b("${ss[33]}${hkey.name}\\$subKey${ss[42]}$valueName${ss[22]}${t.message}")
    }
  }

  fun listRegistrySubkeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    val ss = strings
    return try {
      // A key that cannot be enumerated gives an empty list rather than an exception.
      val keys = Advapi32Util.b(hkey.rootKey, subKey, if (wow6432) 0x200 else 0x100)
      keys.toList()
    } catch (t: Win32Exception) {
      Logger.b("${ss[18]}${hkey.name}\\$subKey${ss[17]}${t.message}")
      emptyList()
    }
  }

  fun listRegistryValueNames(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    val ss = strings
    return try {
      val values = Advapi32Util.c(hkey.rootKey, subKey, if (wow6432) 0x200 else 0x100)
      // Only the names from the value map are kept.
      values.keys.toList()
    } catch (t: Win32Exception) {
      Logger.b("${ss[29]}${hkey.name}\\$subKey${ss[39]}${t.message}")
      emptyList()
    }
  }

  fun getRunningProcessPaths(): List<String> {
    if (!OsType.isWindows) return emptyList()
    // There is room for 1024 process IDs; the size passed is 1024*4 bytes because each ID is a
    // 4-byte int.
    val processCount = 1024
    val pids = IntArray(processCount)
    val bytesReturned = IntArray(processCount)
    // Both a null Psapi instance and a failed call give an empty list.
    if (Win32Psapi.INSTANCE?.EnumProcesses(pids, processCount * 4, bytesReturned) != true) return emptyList()

    val kernel = Kernel32.INSTANCE

    // Unused array slots stay zero. Handles that cannot be opened come back null and are dropped
    // before the path query.
    val processPaths = pids.map { kernel.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, it) }.filterNotNull().map { pid ->
      val stringPath = CharArray(256)
      // Uses a 256-char buffer and does not check the query result; a failed query leaves a zeroed
      // buffer, which becomes an empty string that is filtered out below.
      kernel.QueryFullProcessImageName(pid, 0, stringPath, IntByReference(256))
      kernel.CloseHandle(pid)
      // Native.toString stops at the first zero char, and several processes of one executable
      // collapse into a single path through distinct.
      Native.toString(stringPath)
    }.distinct().filter { it.isNotEmpty() }

    return processPaths
  }

  fun hasVisibleWindow(pid: Long) = NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)

  /**
   * Returns the largest candidate image in bytes. Returns null when the file has no resources, no
   * group entry, or no usable directory entry.
   */
  fun extractIconBytes(executablePath: File): ByteArray? {
    val ss = ApplicationStrings.decodedStrings
    val resources = OY.a(executablePath).g().a() ?: return null
    val bytes = mutableListOf<ByteArray>()
    val groupIcon = px.d(Pb.a(resources, 14)) ?: return null
    val directory = O0.a(groupIcon.b())
    for (i in 0 until directory.a()) {
      val entry = directory.a(i)
      // Only directory entries whose a() and b() are both 0 are considered.
      if (entry.a() == 0 && entry.b() == 0) {
        val dataReader = px.f(Pb.a(resources, 3, entry.c()) ?: emptyArray<OP>())
        if (dataReader != null) {
          // Image data that starts with the PNG signature is kept as it is.
          if (dataReader.b().isPngData()) {
            bytes.add(dataReader.b())
            if (ss == null) continue
          }
          // Header of an ICO file with a single entry whose image data starts at offset 22
          bytes.add(byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0) + dataReader.b())
        }
      }
      if (ss != null) break
    }
    // Picks the byte array with the greatest size; an empty list gives null.
    return bytes.maxByOrNull { it.size }
  }

  /**
   * Writes the scheme's default value, the named value strings[47], and a command value holding
   * the quoted application path plus a fixed suffix. Always returns true, because write failures
   * are only logged.
   */
  fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
    val ss = strings
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, ss[95] + urlScheme, "", "${ss[74]}$urlScheme${ss[7]}")
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, ss[95] + urlScheme, ss[47], ss[90])
    writeRegistryValue(
      RegistryHive.RegistryHive_HKCU,
      ss[95] + urlScheme + ss[43],
      "",
      joinArguments(listOf(applicationPath.path)) + ss[30]
    )
    return true
  }

  fun unregisterUrlScheme(urlScheme: String): Boolean {
    val ss = strings
    // Removes the scheme key through deleteRegistryKey, which only logs failures, and returns true
    // regardless.
    deleteRegistryKey(RegistryHive.RegistryHive_HKCU, ss[49] + urlScheme)
    return true
  }

  fun isUnrestrictedNetwork(): Boolean {
    // Systems other than Windows are treated as unrestricted.
    return !OsType.isWindows || NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
  }

  fun getCurrentProcessPath(): String {
    return if (OsType.isWindows) {
      val selfPid = Kernel32.INSTANCE.GetCurrentProcessId()
      val handle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, selfPid)
      val processPathBuf = CharArray(WinDef.MAX_PATH)
      // The size reference starts at the buffer capacity and is updated to the number of
      // characters written, which sets the length of the String built below.
      val processPathSize = IntByReference(processPathBuf.size)
      Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, processPathBuf, processPathSize)
      Kernel32.INSTANCE.CloseHandle(handle)
      String(processPathBuf, 0, processPathSize.value)
    } else ""
  }

  fun revealInExplorer(filename: String): Boolean {
    // Returns false without calling native code on systems other than Windows.
    return OsType.isWindows && NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
  }

  // Checks for the PNG signature bytes 0x89 'P' 'N' 'G'
  fun ByteArray.isPngData(): Boolean {
    // Requires at least five bytes, so a bare four-byte signature is rejected.
    return size > 4 && this[0] == 137.toByte() && this[1] == 80.toByte() && this[2] == 78.toByte() && this[3] == 71.toByte()
  }

  /**
   * Resolved on first access and then cached for the life of the object.
   */
  val defaultCharset: Charset by lazy { Charset.defaultCharset() }

}
