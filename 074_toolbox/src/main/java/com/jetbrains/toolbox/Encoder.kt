/*
 * Wraps Windows operations in one singleton: quoting arguments and launching files through the
 * shell, building an environment map from the user token, managing .lnk shortcuts, reading and
 * writing per-user registry keys, listing running process images, picking an icon image from an
 * executable, and registering a URL scheme. Most calls go through JNA bindings to Kernel32,
 * Advapi32 and Shell32, or through the program's NativeInteropWin32, Win32Userenv and Win32Psapi
 * interfaces. Log prefixes, registry paths, variable names and the shortcut name are read from
 * STRING_TABLE, which the init block fills when the object is first initialized, so every other
 * member depends on that block having run. Several public methods return an empty, false or no-op
 * result when AppEnvironment reports a non-Windows system.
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
import com.sun.jna.platform.win32.oC
import com.sun.jna.platform.win32.oD
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files

import org.a.a.a.QJ
import org.a.a.b.QL
import org.a.a.c.QX
import org.tinylog.kotlin.Logger

object Encoder {
  /**
   * Any of space, double quote, newline or tab forces quoting; an argument with none of them is
   * returned unchanged by quoteArgument.
   */
  private fun needsQuoting(str: String): Boolean {
    return str.contains(' ') || str.contains('"') || str.contains('\n') || str.contains('\t')
  }

  /**
   * Builds one command-line argument: empty input maps to a fixed STRING_TABLE entry, input that
   * needsQuoting rejects comes back as is, and anything else is wrapped in double quotes while
   * each run of backslashes is counted before the character after it is handled.
   */
  private fun quoteArgument(arg: String): String {
    if (arg.isEmpty()) return STRING_TABLE[12]
    if (!needsQuoting(arg)) return arg

    val builder = StringBuilder()

    builder.append('"')

    // index walks the argument once; the inner loop moves it past a run of backslashes and leaves
    // numBackslash holding that run's length for the branch below.
    var index = 0

    while (index < arg.length) {
      var numBackslash = 0

      while (index < arg.length && arg[index] == '\\') {
        numBackslash++
        index++
      }

      // A backslash run that reaches the end of the argument stops the scan here, so the closing
      // quote is still appended after the loop.
      if (index == arg.length) {
        builder.append("".repeat(numBackslash * 2))
        break
      }

      if (arg[index] == '"') {
        builder.append("".repeat(numBackslash * 2 + 1))
        builder.append('"')
      }
      else {
        builder.append("".repeat(numBackslash))
        builder.append(arg[index])
      }
      index++
    }
    builder.append('"')
    return builder.toString()
  }

  /**
   * Each argument is quoted on its own and the results are joined with single spaces, so ["my
   * app", "-v"] gives the text "my app" in quotes followed by a space and -v.
   */
  fun joinArguments(args: List<String>): String {
    return args.joinToString(" ", transform = ::quoteArgument)
  }

  /**
   * Resolved through the lazy defaultCharset on first read and reused afterwards.
   */
  val charset: Charset
    get() = defaultCharset.value

  /**
   * Logs the whole command line and the working directory, then asks Shell32 to open the file with
   * a verb from STRING_TABLE, passing no owner window and showWindowMode; the file path goes in
   * its own argument and only parameters are quoted into the parameter string.
   */
  fun shellExecute(file: File, parameters: List<String>, workingDirectory: File) {
    val stringTable = Encoder.STRING_TABLE
    Logger.info(stringTable[63]
                + joinArguments(listOf(file.path) + parameters) + stringTable[80] + workingDirectory)

    val executeAction = Shell32.INSTANCE::ShellExecute
    executeAction(
      null,
      stringTable[91],
      file.path,
      joinArguments(parameters),
      workingDirectory.path,
      Encoder.showWindowMode
    )
  }

  /**
   * Counts 16-bit units up to the first zero unit, reading two bytes per step, so "AB" followed by
   * a zero unit gives 2; the caller must ensure a terminator exists because the scan has no upper
   * bound.
   */
  private fun wideStringLength(ptr: Pointer): Int {
    var len = 0L
    while ((ptr.getShort(len * 2L)) != 0.toShort()) len++
    return len.toInt()
  }

  /**
   * Opens the current process token, has Userenv create that token's environment block without
   * inheriting this process's variables (false), and parses the block into a map. The block is a
   * run of zero-terminated UTF-16LE NAME=value strings closed by an empty string. Failure to open
   * the token or create the block throws Win32Exception before any parsing.
   */
  private fun readUserEnvironment(): Map<String, String> {
    val tokenHandle = WinNT.HANDLEByReference()
    val currentProcess = Kernel32.INSTANCE.GetCurrentProcess()

    if (!Advapi32.INSTANCE.OpenProcessToken(currentProcess, WinNT.TOKEN_READ, tokenHandle)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val envBlockPointer = PointerByReference()
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(envBlockPointer, tokenHandle.value, false)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val result = mutableMapOf<String, String>()
    // 正常结束与异常结束时关闭令牌失败的日志前缀不同
    var tokenCloseMessage = STRING_TABLE[94]
    try {
      var pointer = envBlockPointer.value
      // A zero first unit is the empty string that ends the block.
      while (pointer.getShort(0L) != 0.toShort()) {
        lateinit var value: String
        with(STRING_TABLE) {
          val length = wideStringLength(pointer)
          // 2 * length bytes cover the entry's units without its terminator.
          value = pointer.getByteArray(0L, 2 * length).toString(Charset.forName("UTF-16LE"))
          // Entries without '=' are logged and dropped; the split uses the first '=', so "A=b=c"
          // maps A to "b=c", and a later duplicate name overwrites an earlier one.
          if (!value.contains('=')) {
            Logger.c(this[23] + value)
          }
          else {
            result[value.substringBefore('=')] = value.substringAfter('=')
          }
          // Skips the entry plus its two-byte terminator: "A=1" has 3 units, so the next entry
          // starts 8 bytes further on.
          pointer = pointer.share(2 * length + 2)
        }
      }
      tokenCloseMessage = STRING_TABLE[14]
    }
    finally {
      // Runs whether parsing finished or threw; each release has its own try, so a failed token
      // close still lets the block be destroyed and neither failure escapes the method.
      try {
        Kernel32Util.closeHandleRef(tokenHandle)
      }
      catch(e: Throwable) {
        Logger.error(e, tokenCloseMessage + e.message.toString())
      }
      try {
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envBlockPointer.value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      }
      catch(e: Throwable) {
        Logger.error(e, STRING_TABLE[94] + e.message.toString())
      }
    }

    return result
  }

  /**
   * Starts from the token's environment, then overlays only those current-process variables whose
   * names are in envVariableNames, so a listed name takes the process value and unlisted process
   * variables are ignored; matching is exact and case-sensitive.
   */
  fun getEnvironmentVariables(): Map<String, String> {
    val result = readUserEnvironment().toMutableMap()
    for (entry in System.getenv()) {
      val (key, value) = entry
      if (key in envVariableNames) {
        result[key] = value
      }
    }
    return result
  }

  /**
   * Computed again on every access; nothing is cached.
   */
  private val startMenuDirectory: File get() = File(oD.a(oC.o))

  /**
   * An lnkFileName that already exists as a path is used as given, otherwise it is resolved under
   * startMenuDirectory. The shortcut is written only when readShortcut returns null or a different
   * target or description, so repeating a call with the same values leaves the file untouched. Any
   * thrown error is logged with the target and swallowed.
   */
  fun createShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    try {
      val startMenuDirectory = startMenuDirectory
      val shortcutFolder = startMenuDirectory.resolveChild(STRING_TABLE[34])
      shortcutFolder.mkdirs()
      val lnkFile = File(lnkFileName)
      val file = if (lnkFile.exists()) lnkFile else startMenuDirectory.resolveChild(lnkFileName)
      val info = readShortcut(file)
      if (info != null && info.target == lnkTarget && info.description == description) {
        return
      }
      NativeInteropWin32.INSTANCE.createLnkFile(
        WString(file.absolutePath),
        WString(lnkTarget),
        WString(description))
    }
    catch (e: Throwable) {
      Logger.error(e, STRING_TABLE[48] + lnkTarget)
    }

  }

  /**
   * Unlike createShortcut, the name is always resolved under startMenuDirectory; a missing file is
   * not an error.
   */
  fun deleteShortcut(lnkFileName: String) {
    val startMenuDirectory = startMenuDirectory
    Files.deleteIfExists(startMenuDirectory.resolveChild(lnkFileName).toPath())
  }

  /**
   * Returns null for a missing file, for a null or empty target, or after a logged native failure;
   * a missing description becomes a STRING_TABLE default. Native strings are turned into Kotlin
   * strings before freeLnkInfo releases the struct.
   */
  fun readShortcut(lnkFile: File): ShortcutInfo? {
    if (!lnkFile.exists()) return null

    try {
      val lnkInfo = NativeInteropWin32.INSTANCE.readLnkFile(WString(lnkFile.absolutePath))
      val target = lnkInfo.target?.toString()
      val description = lnkInfo.description?.toString() ?: STRING_TABLE[73]
      NativeInteropWin32.INSTANCE.freeLnkInfo(lnkInfo)
      return if (target.isNullOrEmpty()) null else ShortcutInfo(target, description)
    }
    catch (t: Throwable) {
      Logger.error(t, STRING_TABLE[0] + lnkFile)
    }

    return null
  }

  /**
   * Off Windows nothing happens; the shortcut points at the data directory with a fixed
   * description.
   */
  fun createDesktopShortcut() {
    if (!AppEnvironment.instance.isWindows) return
    createShortcut(shortcutFileName, STRING_TABLE[64], AppEnvironment.instance.dataDir.path)
  }

  fun deleteDefaultShortcut() {
    deleteShortcut(shortcutFileName)
  }

  /**
   * The value is the data directory path plus a fixed suffix, and it is written under HKCU only
   * when the stored value differs, so a missing value or failed read leads to a write while an
   * equal value skips it.
   */
  fun registerExecutablePath() {
    if (!AppEnvironment.instance.isWindows) return

    val valueName = "" + AppEnvironment.instance.dataDir.path + STRING_TABLE[56]
    if (readRegistryValue(RegistryHive.RegistryHive_HKCU, STRING_TABLE[83], STRING_TABLE[36]) != valueName)
      writeRegistryValue(RegistryHive.RegistryHive_HKCU, STRING_TABLE[83], STRING_TABLE[36], valueName)
  }

  fun unregisterExecutablePath() {
    if (!AppEnvironment.instance.isWindows) return

    val valueName = readRegistryValue(RegistryHive.RegistryHive_HKCU, STRING_TABLE[66], STRING_TABLE[36])
    if (valueName.isNotEmpty()) {
      deleteRegistryValue(RegistryHive.RegistryHive_HKCU, STRING_TABLE[83], STRING_TABLE[36])
    }
  }

  /**
   * Opens the key for reading in the 32-bit or 64-bit view chosen by wow6432, reads the value with
   * the open handle as root and an empty relative path, and closes the key in finally once it is
   * open. Non-string data comes back through toString(). A Win32Exception from opening or reading
   * is logged and yields an empty string, as does a null value, so callers see a missing value and
   * an empty one alike.
   */
  fun readRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, wow6432: Boolean = false): String {
    return try {
      val handlePointer = WinReg.HKEYByReference()
      val result = Advapi32.INSTANCE.RegOpenKeyEx(
        hkey.toHKey(),
        subKey,
        0,
        WinNT.KEY_READ or (if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY),
        handlePointer
      )
      // RegOpenKeyEx reports failure through its return code, so that code is what the exception
      // carries.
      if (result != WinError.ERROR_SUCCESS) {
        throw Win32Exception(result)
      }
      try {
        Advapi32Util.registryGetValue(handlePointer.value, "", valueName)?.toString() ?: ""
      }
      finally {
        Advapi32Util.registryCloseKey(handlePointer.value)
      }
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[69] + hkey.name + '\\' + subKey + this[59] + valueName + this[61] + e.message)
      }
      ""
    }
  }

  /**
   * Creates the key path if needed, then sets a string value in the selected view; an empty
   * valueName targets the key's default value, which registerUrlScheme uses. Failures are logged
   * and not rethrown, so callers get no signal.
   */
  fun writeRegistryValue(hkey: RegistryHive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    try {
      val accessMode = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
      Advapi32Util.registryCreateKey(hkey.toHKey(), subKey, accessMode)
      Advapi32Util.registrySetStringValue(hkey.toHKey(), subKey, valueName, value, accessMode)
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[101] + hkey.name + '\\' + subKey + this[22] + valueName + this[49] + e.message)
      }
    }
  }

  /**
   * No registry view flag is passed here; a Win32 failure is logged with the key path and ignored.
   */
  fun deleteRegistryKey(hkey: RegistryHive, subKey: String) {
    try {
      Advapi32Util.registryDeleteKey(hkey.toHKey(), subKey)
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[54] + hkey.name + '\\' + subKey + this[31] + e.message)
      }
    }
  }

  /**
   * Failures are logged with the key path and value name, then ignored.
   */
  fun deleteRegistryValue(hkey: RegistryHive, subKey: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(hkey.toHKey(), subKey, valueName)
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[70] + hkey.name + '\\' + subKey + this[22] + valueName + this[49] + e.message)
      }
    }
  }

  /**
   * Returns the immediate subkey names in the chosen view, or an empty list after logging when the
   * key cannot be read.
   */
  fun listRegistrySubKeys(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetKeys(hkey.toHKey(), subKey,
                if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[55] + hkey.name + '\\' + subKey + this[31] + e.message)
      }
      listOf()
    }
  }

  /**
   * Only the value names are kept and the data read with them is dropped; an unreadable key gives
   * an empty list.
   */
  fun listRegistryValueNames(hkey: RegistryHive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetValues(hkey.toHKey(), subKey,
                if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
    }
    catch (e: Win32Exception) {
      with(STRING_TABLE) {
        Logger.b(this[40] + hkey.name + '\\' + subKey + this[89] + e.message)
      }
      listOf()
    }
  }

  /**
   * Enumerates up to 1024 process ids, opens each for query and memory read, and reads its full
   * image path; processes that cannot be opened give null handles and are filtered out. Several
   * instances of one executable collapse to one path, and empty names are dropped. Off Windows,
   * without Win32Psapi, or when EnumProcesses fails, the result is an empty list.
   */
  fun getRunningProcessPaths(): List<String> {
    if (!AppEnvironment.instance.isWindows) return listOf()

    val maxPids = 1024
    val pids = IntArray(maxPids)
    val cbNeeded = IntArray(maxPids)
    // The size argument is in bytes and each id takes four, so 1024 ids give 4096.
    if (Win32Psapi.INSTANCE == null || !Win32Psapi.INSTANCE!!.EnumProcesses(pids, maxPids * 4, cbNeeded)) {
      return listOf()
    }
    val kernel = Kernel32.INSTANCE
    return pids.map {
      kernel.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION + WinNT.PROCESS_VM_READ, false, it)
    }.filterNotNull().map { processHandle ->
      var name = CharArray(256)
      // name starts zero-filled, so a failed query leaves an empty string that the later filter
      // removes; the handle is closed right after the query.
      kernel.QueryFullProcessImageName(processHandle, 0, name, IntByReference(256))
      kernel.CloseHandle(processHandle)
      Native.toString(name)
    }.distinct().filter {
      it.isNotEmpty()
    }
  }

  fun hasVisibleWindow(pid: Long): Boolean {
    return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(pid)
  }

  /**
   * Collects candidate images from the executable and returns the one with the most bytes, or null
   * when none is found. Only entries whose a() and b() both return 0 are considered. Data that
   * passes isPng is kept as is; other data gets a fixed 22-byte header in front, so those
   * candidates are compared 22 bytes larger than their raw data.
   */
  fun getLargestIconData(executablePath: File): ByteArray? {
    val peFile = QJ.a(executablePath)

    val resources = peFile.g()
    // A null here means there is nothing to search, so the method returns null.
    val resourceDirectory = resources.a() ?: return null

    return ArrayList<ByteArray>().apply {
      // This return leaves getLargestIconData itself, not just apply, so a missing first entry
      // yields null instead of an empty list.
      val groupIconEntry = QX.a(resourceDirectory, 14).firstOrNull() ?: return null
      val entryIterator = QL.a(groupIconEntry.b())
      val it = entryIterator.a()

      for (i in 0 until it) {
        val entry = entryIterator.a(i)
        if (entry.a() != 0 || entry.b() != 0) continue

        // A null lookup or an empty list both skip the entry through firstOrNull.
        val resourceData = QX.a(resourceDirectory, 3, entry.c())?.firstOrNull()
        if (resourceData != null) {

          val data = resourceData.b()

          if (Encoder.isPng(data)) {
            add(data)
          }
          else {
            val iconFileHeader = byteArrayOf(
              0x00, 0x00, 0x01, 0x00,
              0x01, 0x00, 0x00, 0x00,
              0x00, 0x00, 0x00, 0x00,
              0x00, 0x00, 0x00, 0x00,
              0x00, 0x00, 0x16, 0x00,
              0x00, 0x00
            )
            add(iconFileHeader + data)
          }
        }
      }
    }.maxByOrNull { it.size }
  }

  /**
   * Writes three HKCU values under keys built from STRING_TABLE prefixes plus urlScheme: a default
   * value naming the scheme, one named value, and a default value holding the quoted application
   * path plus a fixed suffix. Write failures are only logged, so true is returned whatever the
   * writes achieved.
   */
  fun registerUrlScheme(urlScheme: String, applicationPath: File): Boolean {
    with(STRING_TABLE) {
      writeRegistryValue(RegistryHive.RegistryHive_HKCU, this[17] + urlScheme, "", this[42] + urlScheme + this[87])
      writeRegistryValue(RegistryHive.RegistryHive_HKCU, this[47] + urlScheme, this[57], this[4])
      writeRegistryValue(RegistryHive.RegistryHive_HKCU, this[47] + urlScheme + this[33], "",
                         joinArguments(listOf(applicationPath.path)) + this[51])
    }
    return true
  }

  /**
   * Like registerUrlScheme, returns true whatever deleteRegistryKey managed.
   */
  fun unregisterUrlScheme(urlScheme: String): Boolean {
    deleteRegistryKey(RegistryHive.RegistryHive_HKCU, STRING_TABLE[47] + urlScheme)
    return true
  }

  /**
   * Non-Windows systems count as unrestricted.
   */
  fun hasUnrestrictedConnection(): Boolean {
    if (AppEnvironment.instance.isWindows) {
      return NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
    }

    return true
  }

  /**
   * Opens its own process with query rights and reads the image path into a MAX_PATH buffer; the
   * query sets bufferSize to the number of characters written, so the String takes exactly that
   * many. Off Windows the result is an empty string.
   */
  fun getCurrentProcessPath(): String {
    return if (AppEnvironment.instance.isWindows) {
      val processID = Kernel32.INSTANCE.GetCurrentProcessId()
      val handle = Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, processID)
      val textBuffer = CharArray(WinDef.MAX_PATH)
      val bufferSize = IntByReference(textBuffer.size)
      Kernel32.INSTANCE.QueryFullProcessImageName(handle, 0, textBuffer, bufferSize)
      Kernel32.INSTANCE.CloseHandle(handle)
      String(textBuffer, 0, bufferSize.value)
    }
    else {
      ""
    }
  }

  /**
   * Off Windows, returns false without any native call.
   */
  fun revealInExplorer(filename: String): Boolean {
    return if (AppEnvironment.instance.isWindows) {
      NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(filename))
    }
    else {
      false
    }
  }

  /**
   * Compares the first four bytes with the start of the PNG signature; at least five bytes are
   * required, so a 4-byte array is rejected.
   */
  fun isPng(bytes: ByteArray): Boolean {
    return bytes.size > 4 && bytes[0] == 0x89.toByte()
           && bytes[1] == 0x50.toByte() && bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte()
  }

  // 解码前的预处理：只有一个字符时先与 0xb 异或
  private fun toDecodableChars(text: String): CharArray {
    // text must hold at least one char, since chars[0] is read whenever size is below 2; longer
    // text is returned with its chars unchanged.
    val chars = text.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].toInt() xor 0xb).toChar()
    }
    return chars
  }

  // 按位置循环使用 7 个掩码与密钥异或，还原字符串表中的一项
  private fun decodeStringTableEntry(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
      val mask = when (index % 7) {
        0 -> 113
        1 -> 66
        2 -> 5
        3 -> 23
        4 -> 59
        5 -> 65
        else -> 11
      }
      // Each char is xored with key xor mask, where mask depends on index % 7; key 78 at index 0
      // uses 78 xor 113 = 63.
      chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
    }
    // intern() makes equal decoded entries share one String instance.
    return String(chars).intern()
  }

    private val showWindowMode: Int
    private val envVariableNames: List<String>
    private val shortcutFileName: String
    private val defaultCharset: Lazy<Charset>
    /**
     * Holds the decoded entries in the order init stored them; every index used elsewhere depends
     * on that order.
     */
    private val STRING_TABLE: Array<String>

    init {
        // 104 slots; the highest index read elsewhere is 101.
        val decoded = arrayOfNulls<String>(104)
        var count = 0
        var encoded = ""
        var encodedLength = "".length
        var chunkLength: Char = '\u001b'
        var offset = -1
        // Each pass takes a chunk of chunkLength chars after offset, decodes it, stores it in the
        // next slot of decoded and moves offset past it; the char found there becomes the next
        // chunk length. In state 0 the loop ends with break once offset reaches encodedLength.
        l1@ while (true) {
            var key = 78
            offset++
            var chunk = encoded.substring(offset, offset + chunkLength.toInt())
            var state = -1
            while (true) {
                val entry = decodeStringTableEntry(key, toDecodableChars(chunk))
                when (state) {
                    0 -> {
                        decoded[count++] = entry
                        offset += chunkLength.toInt()
                        if (offset < encodedLength) {
                            chunkLength = encoded[offset]
                        }
                        else {
                            break@l1
                        }
                    }
                    else -> {
                        decoded[count++] = entry
                        offset += chunkLength.toInt()
                        if (offset < encodedLength) {
                            chunkLength = encoded[offset]
                            continue@l1
                        }
                        encoded = ""
                        encodedLength = "".length
                        chunkLength = '\u0002'
                        offset = -1
                    }
                }
                key = 19
                offset++
                chunk = encoded.substring(offset, offset + chunkLength.toInt())
                state = 0
            }
        }

        // 将所有字符串填入数组中
        STRING_TABLE = decoded as Array<String>

        // 窗口显示模式（SW_SHOWNORMAL）
        showWindowMode = 1

        // 需要从当前进程环境中保留的变量名
        envVariableNames = listOf(
            STRING_TABLE[21],
            STRING_TABLE[88],
            STRING_TABLE[52],
            STRING_TABLE[5],
            STRING_TABLE[92],
            STRING_TABLE[27],
            STRING_TABLE[41],
            STRING_TABLE[90],
            STRING_TABLE[62],
            STRING_TABLE[98],
            STRING_TABLE[67],
            STRING_TABLE[75],
            STRING_TABLE[46],
            STRING_TABLE[9],
            STRING_TABLE[38],
            STRING_TABLE[53],
            STRING_TABLE[16],
            STRING_TABLE[100],
            STRING_TABLE[39],
            STRING_TABLE[44],
            STRING_TABLE[37],
            STRING_TABLE[68],
            STRING_TABLE[28]
        )

        // 当前快捷方式名字
        shortcutFileName = STRING_TABLE[97]

        // Deferred until charset is first read, so ConsoleCharsetProvider is not called while the
        // object is being initialized.
        defaultCharset = lazy {
            Charset.forName(ConsoleCharsetProvider.getConsoleCharset())
        }
    }
}
