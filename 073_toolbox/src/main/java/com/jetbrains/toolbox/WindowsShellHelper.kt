/*
 * Wraps Windows shell, registry, shortcut, process and environment calls made through JNA behind
 * one singleton. The text it uses for verbs, key paths, value names and messages comes from the
 * `strings` table, which is built first by `decodeStrings` when the object initializes.
 * `allowedEnvNames` and `shortcutFileName` read that table, so they depend on it being built
 * earlier. Most public methods return early with an empty or false result when
 * `DesktopEntryService.isWindows()` is false. Registry writers, and the shortcut and URL-scheme
 * helpers layered on them, catch Win32 failures and hand them to `VX.j` instead of throwing.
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
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.nU
import com.sun.jna.platform.win32.nV
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import org.a.a.NZ
import org.a.a.a.N8
import org.a.a.b.N_
import org.a.a.c.Ol
import org.tinylog.b.VX

object WindowsShellHelper {

  // decoded string table, must be initialized before the other properties
  private val strings: Array<String> = decodeStrings()

  private val showCommand = 1

  /**
   * Space, double quote, newline and tab are the only characters that trigger quoting; any other
   * argument is passed through unchanged.
   */
  private fun needsQuoting(str: String): Boolean {
    return str.contains(' ') || str.contains('"') || str.contains('\n') || str.contains('\t')
  }

  /**
   * Quotes by the Windows command-line convention: backslashes stay literal unless they precede a
   * quote or the closing quote. For `a b\` this yields `"a b\\"`, and for `say "hi"` it yields
   * `"say \"hi\""`. An empty argument returns `strings[6]` instead.
   */
  private fun quoteArgument(arg: String): String {
    if (arg.isEmpty()) return strings[6]
    if (!needsQuoting(arg)) return arg
    val out = StringBuilder()
    out.append('"') //for the first quote
    var idx = 0
    while (idx < arg.length) {
      var nSlashes = 0
      while (idx < arg.length && '\\' == arg[idx]) {
        nSlashes++
        idx++
      }
      if (idx == arg.length) { // trailing slashes are doubled before the closing quote
        out.append("\\".repeat((nSlashes * 2)))
        break
      } else if (arg[idx] == '"') {
        // Doubling escapes the run of backslashes, and the extra one escapes the quote itself:
        // `x\"` becomes `x\\\"`.
        out.append("\\".repeat((nSlashes * 2 + 1)))
        out.append('"')
      } else {
        out.append("\\".repeat(nSlashes))
        out.append(arg[idx])
      }
      idx++
    }

    out.append('"') //for the last quote
    return out.toString()
  }

  /**
   * Each element is quoted on its own and the results are separated by single spaces.
   */
  fun joinArguments(args: List<String>): String {
    return args.joinToString(separator = " ", transform = ::quoteArgument)
  }

  fun openFile(file: File, parameters: List<String>, workingDirectory: File) {
    // The string handed to `VX.j` includes the file path, but `ShellExecute` receives the path
    // separately and gets only the parameters joined as the argument string.
    VX.j.b("${strings[60]}${joinArguments(listOf(file.path) + parameters)}${strings[22]}$workingDirectory")
    Shell32.INSTANCE.ShellExecute(null, strings[55], file.path, joinArguments(parameters), workingDirectory.path, showCommand)
  }

  /**
   * Counts 16-bit units up to the first zero unit, so the result is in characters, not bytes.
   */
  private fun wideStringLength(ptr: Pointer): Int {
    var position = 0L
    while (ptr.getShort(position * 2) != 0.toShort()) {
      position++
    }
    return position.toInt()
  }

  @Suppress("SpellCheckingInspection")
  private fun readUserEnvironment(): Map<String, String> {
    val token = WinNT.HANDLEByReference()
    if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(),
        0x20008 /* TOKEN_READ */, token)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }
    val environment = PointerByReference()
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(environment, token.value, false)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }
    try {
      val env: MutableMap<String, String> = mutableMapOf()
      var pointer = environment.value
      // The block holds consecutive NUL-terminated UTF-16LE entries and ends with an empty entry,
      // so the loop stops on a zero first unit.
      while (pointer.getShort(0) != 0.toShort()) {
        val certLength = wideStringLength(pointer)
        val certString = String(pointer.getByteArray(0, certLength * 2), Charsets.UTF_16LE)
        // Splits at the first `=`, so later `=` signs stay in the value; an entry without one is
        // handed to `VX.j` and skipped.
        if (certString.contains('=')) {
          env[certString.substringBefore('=')] = certString.substringAfter('=')
        } else {
          VX.j.d("${strings[18]}$certString")
        }
        // Skips the entry's bytes plus its 2-byte terminator.
        pointer = pointer.share(certLength * 2L + 2)
      }
      return env
    } finally {
      try {
        Kernel32Util.closeHandleRef(token)
      } catch (ex: Throwable) {
        VX.j.d(ex, "${strings[94]}${ex.message}")
      }
      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(environment.value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      } catch (ex: Throwable) {
        VX.j.d(ex, "${strings[103]}${ex.message}")
      }
    }
  }

  /**
   * The names of the 23 variables that `getEnvironmentVariables` copies from the running process.
   */
  private val allowedEnvNames = listOf(
    strings[96],
    strings[39],
    strings[38],
    strings[43],
    strings[17],
    strings[41],
    strings[14],
    strings[64],
    strings[58],
    strings[74],
    strings[36],
    strings[27],
    strings[42],
    strings[71],
    strings[78],
    strings[24],
    strings[52],
    strings[37],
    strings[79],
    strings[34],
    strings[19],
    strings[100],
    strings[86]
  )

  @Suppress("SpellCheckingInspection")
  fun getEnvironmentVariables(): Map<String, String> {
    val env = readUserEnvironment().toMutableMap()

    for ((name, value) in System.getenv()) {
      if (name in allowedEnvNames) {
        env[name] = value
      }
    }

    return env
  }

  private val shortcutFileName = strings[3]

  private fun getStartMenuFolder(): File {
    return File(nV.a(nU.o))
  }

  /**
   * An existing file path is used as given; otherwise the name is resolved against the start menu
   * folder. The `.lnk` is rewritten only when it is absent, unreadable, or differs in target or
   * description. Every `Throwable` is handed to `VX.j`, so callers never see a failure.
   */
  fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    try {
      val startMenuFolder = getStartMenuFolder()
      // Makes sure the `strings[53]` subfolder exists, even though the shortcut file itself may be
      // placed elsewhere.
      startMenuFolder.child(strings[53]).mkdirs()

      val inputFileAsAbsolute = File(lnkFileName)
      val lnkFile = when {
        inputFileAsAbsolute.exists() -> inputFileAsAbsolute
        else -> startMenuFolder.child(lnkFileName)
      }

      val existingShortcut = readShortcut(lnkFile)
      if (existingShortcut == null || existingShortcut.name != lnkTarget || existingShortcut.value != description) {
        NativeInteropWin32.INSTANCE.createLnkFile(WString(lnkFile.absolutePath), WString(lnkTarget), WString(description))
      }
    } catch (e: Throwable) {
      VX.j.d(e, "${strings[35]}$lnkTarget")
    }
  }

  fun deleteShortcut(lnkFileName: String) {
    // Resolves the name only against the start menu folder, and a missing file is not an error.
    Files.deleteIfExists(getStartMenuFolder().child(lnkFileName).toPath())
  }

  /**
   * Returns the target as `name` and the description as `value`, with `strings[45]` used when
   * there is no description. Returns null when the file is missing, the target is null or empty,
   * or any call throws.
   */
  fun readShortcut(lnkFile: File): NamePair? {
    if (!lnkFile.exists()) return null
    return try {
      val info = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
      val target = info.target?.toString()
      val description = info.description?.toString() ?: strings[45]
      // Runs after both fields have been copied into Kotlin strings, because the native structure
      // is released here.
      NativeInteropWin32.INSTANCE.freeLnkInfo(info)

      if (target.isNullOrEmpty()) {
        null
      } else {
        NamePair(target, description)
      }
    } catch (e: Throwable) {
      VX.j.d(e, "${strings[88]}$lnkFile")
      null
    }
  }

  fun createDesktopShortcut() {
    if (!DesktopEntryService.isWindows())
      return

    createShortcut(shortcutFileName,
      description = strings[2],
      lnkTarget = DesktopEntryService.getExecutableFile().path)
  }

  fun deleteDesktopShortcut() {
    deleteShortcut(shortcutFileName)
  }

  /**
   * Compares the value read from the `strings[47]`/`strings[9]` pair with the executable path plus
   * `strings[13]`, and writes the path to the `strings[83]`/`strings[53]` pair only when they
   * differ.
   */
  fun updateRegistryPath() {
    if (!DesktopEntryService.isWindows())
      return

    val path = "${DesktopEntryService.getExecutableFile().path}${strings[13]}"
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU,
        strings[47], strings[9]) != path)
      setRegistryValue(RegistryHive.RegistryHive_HKCU,
        strings[83], strings[53], path)
  }

  fun clearRegistryValue() {
    if (!DesktopEntryService.isWindows())
      return

    // A failed read returns an empty string, so a missing value skips the delete.
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU,
        strings[83], strings[53]).isNotEmpty()) {
      deleteRegistryValue(RegistryHive.RegistryHive_HKCU,
        strings[83], strings[53])
    }
  }

  /**
   * The view flag `0x200` selects the 32-bit registry view and `0x100` the 64-bit one. Only
   * `Win32Exception` is caught, and both a failure and a null value give an empty string, so
   * callers cannot tell missing from empty.
   */
  fun readRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
    return try {
      val phKey = WinReg.HKEYByReference()
      val rc = Advapi32.INSTANCE.RegOpenKeyEx(
        hkey.handle, subKey, 0,
        0x20019 /* KEY_READ */ or (if (wow6432) 0x200 else 0x100),
        phKey
      )
      if (rc != 0) throw Win32Exception(rc)
      try {
        (Advapi32Util.a(phKey.value, "", valueName) ?: "").toString()
      } finally {
        Advapi32Util.b(phKey.value)
      }
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[21]}${hkey.name}\\$subKey${strings[84]}$valueName${strings[102]}${ex.message}")
      ""
    }
  }

  fun setRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    try {
      // The same view flag is passed to both calls, so the key and its value are written in the
      // same view.
      val regSam = if (wow6432) 0x200 else 0x100
      Advapi32Util.a(hkey.handle, subKey, regSam)
      Advapi32Util.a(hkey.handle, subKey, valueName, value, regSam)
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[98]}${hkey.name}\\$subKey${strings[59]}$valueName${strings[66]}${ex.message}")

    }
  }

  fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
    try {
      Advapi32Util.a(hkey.handle, subKey)
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[76]}${hkey.name}\\$subKey${strings[4]}${ex.message}")
    }
  }

  fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
    try {
      Advapi32Util.c(hkey.handle, subKey, valueName)
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[81]}${hkey.name}\\$subKey${strings[84]}$valueName${strings[102]}${ex.message}")
    }
  }

  @Suppress("unused")
  fun listSubKeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      val regSam = if (wow6432) 0x200 else 0x100
      // Returns an empty list on `Win32Exception`, which callers cannot tell apart from a key that
      // has no subkeys.
      Advapi32Util.b(hkey.handle, subKey, regSam).toList()
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[11]}${hkey.name}\\$subKey${strings[12]}${ex.message}")
      emptyList()
    }

  }

  @Suppress("unused")
  fun listValueNames(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      val regSam = if (wow6432) 0x200 else 0x100
      (Advapi32Util.c(hkey.handle, subKey, regSam)).keys.toList()
    } catch (ex: Win32Exception) {
      VX.j.c("${strings[80]}${hkey.name}\\$subKey${strings[12]}${ex.message}")
      emptyList()
    }
  }

  /**
   * Returns an empty list off Windows or when `Win32Psapi` is unavailable, and at most 1024 paths
   * otherwise.
   */
  fun getRunningProcessPaths(): List<String> {
    if (!DesktopEntryService.isWindows()) return emptyList()
    val MAX_PROCESS = 1024
    val pids = IntArray(MAX_PROCESS)
    val cb = IntArray(MAX_PROCESS)
    val pInstance = Win32Psapi.INSTANCE ?: return emptyList()

    // The size argument is in bytes, 4 per process id.
    if (!pInstance.EnumProcesses(pids, pids.size * 4, cb)) {
      return emptyList()
    }

    // Processes that cannot be opened with these rights yield null and are dropped by
    // `filterNotNull`.
    val handles = pids.map {
      Kernel32.INSTANCE.OpenProcess(
        0x00000400 /* QUERY_INFORMATION */ or 0x00000010 /* VM_READ */, false, it
      )
    }.filterNotNull()

    return handles.map {
      val buffer = CharArray(256)
      // Each handle is closed right after its query; `Native.toString` stops at the first NUL, and
      // empty names are filtered out afterwards.
      Kernel32.INSTANCE.QueryFullProcessImageName(it, 0, buffer, IntByReference(buffer.size))
      Kernel32.INSTANCE.CloseHandle(it)
      Native.toString(buffer)
    }.toList().filter { it.isNotEmpty() }
  }

  fun hasVisibleWindow(pid: Long): Boolean {
    return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)
  }

  /**
   * Returns null when there is no resource table or no first resource of type 14. Only directory
   * entries whose `a()` and `b()` both return 0 are used, and only when exactly one matching
   * resource of type 3 exists. The largest resulting byte array wins.
   */
  fun getLargestIcon(executablePath: File): ByteArray? {
    val image = N8.a(executablePath)
    val resourceTable = image.g().a() ?: return null
    val icons = mutableListOf<ByteArray>()

    val groupIcon = Ol.a(resourceTable, 14).firstOrNull() ?: return null
    val directory = N_.a(groupIcon.b())
    val count = directory.a()
    for (index in 0 until count) {
      val entry = directory.a(index)
      if (entry.a() == 0 && entry.b() == 0) {
        val icon = (Ol.a(resourceTable, 3, entry.c()) ?: emptyArray<NZ>()).singleOrNull() ?: continue
        if (icon.b().isPng()) {
          icons.add(icon.b())
        } else {
          // minimal ICO header with a single entry whose image data starts at offset 22
          icons.add(byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0) + icon.b())
        }
      }
    }
    return icons.maxByOrNull { it.size }
  }

  /**
   * Writes three values under the HKCU key built from `strings[82]` and the scheme, the last one
   * under its `strings[1]` subkey, using the quoted application path. It returns true even if a
   * write fails, because `setRegistryValue` swallows `Win32Exception`.
   */
  fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
    setRegistryValue(RegistryHive.RegistryHive_HKCU, "${strings[82]}$urlScheme", "", "${strings[0]}$urlScheme${strings[26]}")
    setRegistryValue(RegistryHive.RegistryHive_HKCU, "${strings[82]}$urlScheme", strings[92], strings[87])
    setRegistryValue(RegistryHive.RegistryHive_HKCU, "${strings[82]}$urlScheme${strings[1]}", "", "${joinArguments(listOf(applicationPath.path))}${strings[75]}")
    return true
  }

  fun unregisterUrlScheme(urlScheme: String): Boolean {
    deleteRegistryKey(RegistryHive.RegistryHive_HKCU, "${strings[56]}$urlScheme")
    return true
  }

  fun hasUnrestrictedConnection(): Boolean {
    // Returns true off Windows and defers to the native check on Windows.
    if (DesktopEntryService.isWindows() &&
      !NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
    ) {
      return false
    }
    return true
  }

  fun getCurrentProcessImagePath(): String {
    return if (DesktopEntryService.isWindows()) {
      val currentPID: Int = Kernel32.INSTANCE.GetCurrentProcessId()
      val processHandle: WinNT.HANDLE? = Kernel32.INSTANCE.OpenProcess(
        0x00000400 /* QUERY_INFORMATION */, false, currentPID)
      val nameBuffer = CharArray(260 /*MAX_PATH*/)
      val nameBufferSize = IntByReference(nameBuffer.size)
      // `nameBufferSize` is in/out: it goes in as 260 and comes back as the number of characters
      // written, which sets the string's length.
      Kernel32.INSTANCE.QueryFullProcessImageName(processHandle, 0, nameBuffer, nameBufferSize)
      Kernel32.INSTANCE.CloseHandle(processHandle)
      String(nameBuffer, 0, nameBufferSize.value)
    } else {
      ""
    }
  }

  fun revealInExplorer(filename: String): Boolean {
    return if (DesktopEntryService.isWindows()) {
      NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
    } else false
  }

  /**
   * Requires more than four bytes and compares the first four against fixed values.
   */
  fun ByteArray.isPng(): Boolean {
    return size > 4 && this[0] == 0x89.toByte() && this[1] == 0x50.toByte() && this[2] == 0x4E.toByte() && this[3] == 0x47.toByte()
  }

  val charset: Charset by lazy { Charset.defaultCharset() }

  @Suppress("UNCHECKED_CAST")
  private fun decodeStrings(): Array<String> {
    // Two blocks fill the 104 slots, and the second one starts where the first stopped; the cast
    // assumes every slot has been filled.
    val decoded = arrayOfNulls<String>(104)
    val count = decodeBlock("", 6, 85, decoded, 0)
    decodeBlock("", 3, 81, decoded, count)
    return decoded as Array<String>
  }

  // each chunk is followed by a char holding the length of the next chunk
  private fun decodeBlock(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // `index` starts at -1 so the first increment lands on 0. Later increments step over the one
    // length character that follows each chunk. With `firstLength` 3, the chunk is characters 0 to
    // 2, character 3 gives the next length L, and the next chunk is characters 4 to 3+L.
    var count = start
    var index = -1
    var length = firstLength
    while (true) {
      index++
      target[count++] = decrypt(key, toChars(data.substring(index, index + length)))
      index += length
      if (index >= data.length) return count
      length = data[index].code
    }
  }

  private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // A one-character chunk gets an extra XOR with `0x2c` before `decrypt` runs.
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x2c).toChar()
    }
    return chars
  }

  private fun decrypt(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask cycles through seven values by position, and each character is XORed with `key`
      // combined with that mask.
      val mask = when (i % 7) {
        0 -> 81
        1 -> 66
        2 -> 58
        3 -> 88
        4 -> 57
        5 -> 24
        else -> 44
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes repeated decoded values share one string instance.
    return String(chars).intern()
  }
}
