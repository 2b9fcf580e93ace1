/*
 * Wraps the Windows calls the program needs behind one singleton: quoting and launching command
 * lines, building a child-process environment, managing shortcuts, registry values, autostart and
 * URI-scheme entries, listing running processes and pulling the largest icon out of an
 * executable's resources. Every user-visible string, registry path and log prefix comes from a
 * table that is decoded once when the object is initialised, so all members index into it. The
 * environment, shortcut and registry helpers mostly log failures and return an empty or null
 * result instead of throwing, and several public entry points return early when not on Windows.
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
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.rA
import com.sun.jna.platform.win32.rz
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import kotlin.b.sF

import org.a.a.a.Od
import org.a.a.b.Of
import org.a.a.c.Or
import org.tinylog.a.W7

object WindowsShell {

  /**
   * Passed to ShellExecute as its show-window argument.
   */
  private const val showCommand: Int = 1

  /**
   * Filled in init before any other field reads it, so the decode step must stay first there;
   * every later lookup is a fixed index into this table.
   */
  private lateinit var stringTable: Array<String>

  private lateinit var shortcutName: String

  // Variables taken from the current process environment on top of the user's environment block.
  private val allowedEnvNames: List<String>

  /**
   * Order matters: allowedEnvNames and shortcutName index stringTable, which exists only after
   * decodeStrings returns.
   */
  init {
    stringTable = decodeStrings()

    allowedEnvNames = listOf(
      stringTable[89],
      stringTable[31],
      stringTable[4],
      stringTable[29],
      stringTable[62],
      stringTable[11],
      stringTable[63],
      stringTable[36],
      stringTable[19],
      stringTable[65],
      stringTable[14],
      stringTable[59],
      stringTable[90],
      stringTable[88],
      stringTable[73],
      stringTable[13],
      stringTable[7],
      stringTable[21],
      stringTable[54],
      stringTable[76],
      stringTable[12],
      stringTable[1],
      stringTable[8]
    )
    shortcutName = stringTable[85]
  }

  /** Decodes the string table from its packed, length-prefixed segments. */
  private fun decodeStrings(): Array<String> {
    // The capacity is only a size hint; the entry count is whatever the two segments produce,
    // taken in order, so the first segment's entries come first and later indices depend on that
    // order.
    val table = ArrayList<String>(103)
    decodeSegment("", 8, 101, table)
    decodeSegment("", 15, 60, table)
    return table.toTypedArray()
  }

  // Each entry is followed by a char holding the length of the next one.
  private fun decodeSegment(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
    // Layout is chunk, length char, chunk, length char and so on; firstLength gives the size of
    // the first chunk because no char precedes it.
    var length = firstLength
    // Starts at -1 so the increment at the top of the loop lands the first chunk at 0; on later
    // passes the same increment steps over the length char, e.g. with firstLength 3 the first
    // chunk is [0,3), the length is read at 3 and the next chunk begins at 4.
    var position = -1
    while (true) {
      position++
      out += decodeChunk(key, unmask(data.substring(position, position + length)))
      position += length
      // Stops once a chunk ends at or past the end of the data, so the data must not end with a
      // dangling length char.
      if (position >= data.length)
        return
      length = data[position].code
    }
  }

  private fun unmask(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // A one-char chunk gets an extra xor with 0x3e on top of the per-position mask in decodeChunk;
    // longer chunks pass through unchanged.
    if (chars.size < 2)
      chars[0] = (chars[0].code xor 0x3e).toChar()
    return chars
  }

  private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      // The mask repeats every seven positions, so index 9 uses the same mask as index 2; each
      // char is xored with both this mask and the segment key.
      val mask = when (index % 7) {
        0 -> 29
        1 -> 115
        2 -> 24
        3 -> 110
        4 -> 89
        5 -> 9
        else -> 62
      }
      chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    // Interned so identical decoded entries share one String instance.
    return String(chars).intern()
  }

  private fun String.needsQuoting(): Boolean =
    contains(' ') || contains('"') || contains('\n') || contains('\t')

  /**
   * Follows the Windows command-line parsing rules: backslashes count as escapes only when they
   * run into a quote or the closing quote. Example: say "hi" becomes "say \"hi\"", and a b\
   * becomes "a b\\" so the trailing backslash does not escape the closing quote.
   */
  private fun String.quoteArgument(): String {
    // An empty argument would vanish from the joined line, so it is replaced by a fixed table
    // entry.
    if (isEmpty())
      return stringTable[57]
    if (!needsQuoting())
      return this
    val result = StringBuilder()
    result.append('"')
    var i = 0
    val n = length
    while (i < n) {
      var backslashes = 0
      while (i < n && this[i] == '\\') {
        backslashes += 1
        i += 1
      }
      when {
        // A run of backslashes at the end is doubled because the closing quote follows it.
        i == n -> result.append("\\".repeat(backslashes * 2))
        this[i] == '"' -> {
          // n backslashes before a quote become 2n+1: the doubled ones stay literal and the extra
          // one escapes the quote.
          result.append("\\".repeat(backslashes * 2 + 1))
          result.append('"')
        }
        else -> {
          // Backslashes not followed by a quote are literal and copied as they are.
          result.append("\\".repeat(backslashes))
          result.append(this[i])
        }
      }
      i += 1
    }
    result.append('"')
    return result.toString()
  }

  /**
   * Arguments are joined with single spaces, so each one must survive quoting as a single token.
   */
  fun joinArguments(args: List<String>): String =
    args.joinToString(" ") { it.quoteArgument() }

  fun shellExecute(executable: File, arguments: List<String>, directory: File) {
    // The logged line includes the executable as its first argument, while ShellExecute receives
    // the executable and its arguments as separate parameters.
    W7.i.b(stringTable[17] + joinArguments(listOf(executable.path) + arguments) + stringTable[20] + directory)
    Shell32.INSTANCE.ShellExecute(null, stringTable[56], executable.path, joinArguments(arguments), directory.path, showCommand)
  }

  /**
   * Counts UTF-16 code units up to the terminating zero char; offsets are in bytes, so unit n sits
   * at byte 2n.
   */
  private fun Pointer.wideStringLength(): Int {
    var length = 0L
    while (getShort(length * 2) != 0.toShort())
      length += 1
    return length.toInt()
  }

  /**
   * Builds the token user's own environment from a block of zero-terminated UTF-16 strings ended
   * by an empty string. The token handle and the block are released on both the failure and the
   * success paths; only the original error from the read loop propagates.
   */
  private fun readUserEnvironment(): Map<String, String> {
    val current = Kernel32.INSTANCE.GetCurrentProcess()
    val tokenRef = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(current, WinNT.TOKEN_READ, tokenRef))
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    val block = PointerByReference()
    val token = tokenRef.value
    // With inherit false the block holds only the user's variables, not those of the current
    // process.
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(block, token, false))
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    val result = LinkedHashMap<String, String>()
    try {
      var entry = block.value
      while (entry.getShort(0) != 0.toShort()) {
        val length = entry.wideStringLength()
        val string = String(entry.getByteArray(0, length * 2), Charsets.UTF_16LE)
        // Entries without '=' are logged and skipped; a repeated name keeps the last value because
        // the map is overwritten.
        if ('=' !in string)
          W7.i.d(stringTable[84] + string)
        else
          result[string.substringBefore('=')] = string.substringAfter('=')
        // Skips the string plus its two-byte terminator to reach the next entry.
        entry = entry.share((length * 2 + 2).toLong())
      }
    } catch (e: Throwable) {
      try {
        Kernel32Util.closeHandleRef(tokenRef)
      } catch (closeError: Throwable) {
        W7.i.d(closeError, stringTable[10] + closeError.message)
      }
      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(block.value))
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
      } catch (destroyError: Throwable) {
        W7.i.d(destroyError, stringTable[10] + destroyError.message)
      }
      // Rethrown only after both cleanups, so a cleanup failure is logged and never hides the read
      // error.
      throw e
    }
    try {
      Kernel32Util.closeHandleRef(tokenRef)
    } catch (e: Throwable) {
      W7.i.d(e, stringTable[15] + e.message)
    }
    try {
      if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(block.value))
        throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    } catch (e: Throwable) {
      W7.i.d(e, stringTable[10] + e.message)
    }
    return result
  }

  /**
   * Starts from the user's block and then overwrites or adds only names found in allowedEnvNames.
   * The name check is exact, so its case must match.
   */
  fun getRelevantEnvironment(): MutableMap<String, String> {
    val result = readUserEnvironment().toMutableMap()
    for ((name, value) in System.getenv()) {
      if (name in allowedEnvNames)
        result[name] = value
    }
    return result
  }

  private val programsFolder: File
    get() = File(rA.a(rz.o))

  /**
   * Skips the native write when a shortcut already has the same target and description. Any error
   * is logged with the target and swallowed, so callers get no failure signal.
   */
  fun createShortcut(shortcutName: String, description: String, target: String) {
    try {
      val programsFolder = programsFolder
      programsFolder.resolveChild(stringTable[44]).mkdirs()
      val lnkFile = programsFolder.resolveChild(shortcutName)
      val existingInfo = readShortcut(lnkFile)
      if (existingInfo != null && existingInfo.target == target && existingInfo.description == description)
        return
      NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFile.absolutePath), WString(target), WString(description))
    } catch (e: Throwable) {
      W7.i.d(e, stringTable[41] + target)
    }
  }

  fun deleteShortcut(shortcutName: String) {
    Files.deleteIfExists(
      programsFolder
        .resolveChild(shortcutName)
        .toPath()
    )
  }

  fun readShortcut(lnkFile: File): TargetDescriptor? {
    // A missing file, a null or empty target, or any exception all produce null.
    if (!lnkFile.exists()) return null
    return try {
      val lnkInfo = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
      // Both strings are copied into Kotlin before freeLnkInfo, so the native memory can be
      // released afterwards.
      val target = lnkInfo.target?.toString()
      val description = lnkInfo.description?.toString() ?: stringTable[32]
      NativeInteropWin32.INSTANCE.freeLnkInfo(lnkInfo)
      target?.takeIf(String::isNotEmpty)?.let { TargetDescriptor(it, description) }
    } catch (e: Throwable) {
      W7.i.d(e, stringTable[50] + lnkFile)
      null
    }
  }

  fun createAppShortcut() {
    if (!Settings.isWindows) return
    createShortcut(shortcutName, stringTable[61], Settings.defaultDir.path)
  }

  fun removeAppShortcut() = deleteShortcut(shortcutName)

  fun registerAutoStart() {
    if (!Settings.isWindows) return
    // Compared with the stored value so the registry is written only when the command changes.
    val value: String = "" + Settings.defaultDir.path + stringTable[82]
    val oldValue: String = readRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[55], stringTable[44])
    if (oldValue == value)
      return
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[55], stringTable[44], value)
  }

  fun unregisterAutoStart() {
    if (!Settings.isWindows) return
    // readRegistryValue yields an empty string both for a missing value and for a failed read, so
    // nothing is deleted in those cases.
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[86], stringTable[78]).isNotEmpty())
      deleteRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[55], stringTable[44])
  }

  /**
   * useCompatibilityLayer selects the 32-bit registry view, otherwise the 64-bit view. Only
   * Win32Exception is caught, for example a missing key, and it gives an empty string; other
   * exceptions still propagate.
   */
  fun readRegistryValue(hive: RegistryHive, key: String, valueName: String, useCompatibilityLayer: Boolean = false): String {
    return try {
      val subKey = WinReg.HKEYByReference()
      val status = Advapi32.INSTANCE.RegOpenKeyEx(
              hive.rootKey,
              key, 0,
              WinNT.KEY_READ or (if (useCompatibilityLayer) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY),
              subKey)
      if (status != 0)
        throw Win32Exception(status)
      try {
        (Advapi32Util.registryGetValue(subKey.value, "", valueName) ?: "").toString()
      } finally {
        Advapi32Util.registryCloseKey(subKey.value)
      }
    } catch (e: Win32Exception) {
      W7.i.c(stringTable[27] + hive.name + '\\' + key + stringTable[37] + valueName + stringTable[16] + e.message)
      ""
    }
  }

  fun writeRegistryValue(hive: RegistryHive, key: String, valueName: String, value: String, useCompatibilityLayer: Boolean = false) {
    try {
      val accessFlag = if (useCompatibilityLayer) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
      // Creating the key first lets a value be set under a path that does not exist yet; an
      // existing key is left in place.
      Advapi32Util.registryCreateKey(hive.rootKey, key, accessFlag)
      Advapi32Util.registrySetStringValue(hive.rootKey, key, valueName, value, accessFlag)
    } catch (e: Win32Exception) {
      W7.i.c(stringTable[24] + hive.name + '\\' + key + stringTable[23] + valueName + stringTable[100] + e.message)
    }
  }

  fun deleteRegistryValue(hive: RegistryHive, key: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(hive.rootKey, key, valueName)
    } catch (e: Win32Exception) {
      W7.i.c(stringTable[92] + hive.name + '\\' + key + stringTable[23] + valueName + stringTable[100] + e.message)
    }
  }

  /**
   * Returns an empty list on a Win32 failure, so a missing key and a key with no subkeys look the
   * same.
   */
  fun listRegistrySubKeys(hive: RegistryHive, key: String, useCompatibilityLayer: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetKeys(
        hive.rootKey,
        key,
        if (useCompatibilityLayer) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
      ).asList()
    } catch (e: Win32Exception) {
      W7.i.c(stringTable[70] + hive.name + '\\' + key + stringTable[22] + e.message)
      listOf()
    }
  }

  /**
   * Only the names of the values are kept; their data is dropped.
   */
  fun listRegistryValueNames(hive: RegistryHive, key: String, useCompatibilityLayer: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetValues(
        hive.rootKey,
        key,
        if (useCompatibilityLayer) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
      ).keys.toList()
    } catch (e: Win32Exception) {
      W7.i.c(stringTable[46] + hive.name + '\\' + key + stringTable[3] + e.message)
      listOf()
    }
  }

  fun getRunningProcessPaths(): List<String> {
    if (!Settings.isWindows)
      return listOf()

    // Room for 1024 process IDs; the count EnumProcesses reports is not used, so every slot is
    // mapped.
    val processIds = IntArray(1024)
    val processIdCount = IntArray(1024)
    // A null Win32Psapi instance or a failed call both give an empty list.
    if (Win32Psapi.INSTANCE?.EnumProcesses(processIds, Integer.BYTES * processIds.size, processIdCount) != true)
      return listOf()
    val kernel = Kernel32.INSTANCE
    return processIds.map { processId ->
      kernel.OpenProcess(
        WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ,
        false,
        processId
      )
    }.filterNotNull().map { processHandle: WinNT.HANDLE ->
      val executableFileName = CharArray(256)
      val size = IntByReference(executableFileName.size)
      kernel.QueryFullProcessImageName(processHandle, 0, executableFileName, size)
      // Each opened handle is closed right after its path is read; processes that could not be
      // opened were already dropped as null.
      kernel.CloseHandle(processHandle)
      Native.toString(executableFileName)
    }.distinct().filter(String::isNotEmpty)
  }

  fun hasVisibleWindow(pid: Long): Boolean =
    NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)

  /**
   * Needs at least four bytes, since the indices are read without a length check.
   */
  fun isPngData(bytes: ByteArray): Boolean {
    // PNG magic bytes.
    return bytes[0] == 0x89.toByte()
            && bytes[1] == 0x50.toByte()
            && bytes[2] == 0x4E.toByte()
            && bytes[3] == 0x47.toByte()
  }

  fun readLargestIcon(iconFile: File): ByteArray? {
    val resourceExplorer = Od.a(iconFile)
    val resources = resourceExplorer.g()
    val icons = resources.a() ?: return null
    val imageData = mutableListOf<ByteArray>()
    // 14: group icon resources.
    val entry = sF.d(Or.a(icons, 14)) ?: return null
    // Group entries for which a() or b() is nonzero are skipped below; only the remaining ones are
    // resolved into icon data.
    val groups = Of.a(entry.b())
    for (i in 0 until groups.a()) {
      val group = groups.a(i)
      if (group.a() != 0 || group.b() != 0) continue
      // 3: icon resources.
      val data = sF.g(
        Or.a(
          icons,
          3,
          group.c()
        ) ?: emptyArray()
      ) ?: continue
      if (isPngData(data.b()))
        imageData += data.b()
      else {
        // ICO header with a single directory entry whose image data starts at offset 22.
        val ICONDIR = byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0)
        imageData += (ICONDIR + data.b())
      }
    }
    // Picks by byte length, not by pixel size; null when no entry matched.
    return imageData.maxByOrNull { it.size }
  }

  /**
   * Writes three HKCU values for the scheme. Write failures are only logged, so the result is true
   * even if a write did not take effect.
   */
  fun registerUriScheme(scheme: String, executable: File): Boolean {
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[75] + scheme, "", stringTable[91] + scheme + stringTable[102])
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[30] + scheme, stringTable[9], stringTable[72])
    writeRegistryValue(RegistryHive.RegistryHive_HKCU, stringTable[30] + scheme + stringTable[71], "", joinArguments(listOf(executable.path)) + stringTable[79])
    return true
  }

  fun checkUnrestrictedConnection(): Boolean {
    // Non-Windows systems are treated as unrestricted.
    if (Settings.isWindows && !NativeInteropWin32.INSTANCE.isUnrestrictedConnection())
        return false
    return true
  }

  fun getCurrentProcessPath(): String {
    if (!Settings.isWindows) return ""
    val pid = Kernel32.INSTANCE.GetCurrentProcessId()
    val processHandle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, pid)
    val executableFileName = CharArray(WinDef.MAX_PATH)
    val size = IntByReference(executableFileName.size)
    // size goes in as the buffer length and comes back as the number of chars written, which
    // bounds the returned string.
    Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, executableFileName, size)
    Kernel32.INSTANCE.CloseHandle(processHandle)
    return String(executableFileName, 0, size.value)
  }

  fun openInExplorer(path: String): Boolean {
    if (!Settings.isWindows) return false
    return NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(path))
  }

  /**
   * Resolved on first access through ConsoleCharsetProvider and cached after that.
   */
  val charset: Charset by lazy(ConsoleCharsetProvider)
}
