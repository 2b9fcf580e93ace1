/*
 * Integrates the application with Windows through JNA: it builds and splits command lines by the
 * CommandLineToArgvW rules, starts elevated processes, reads the user's environment block, keeps
 * Start Menu shortcuts and the autorun and URL-protocol registry entries current, and lists
 * processes and windows. The ensure* methods read the current shortcut or registry value first and
 * write only when it differs. Registry helpers go through getHkey, log each Win32Exception as a
 * warning and return null, an empty list or nothing, so callers never see registry errors. Methods
 * touching the file system assert they are not on the main thread.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.concurrent.assertNotMainThread
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.interop.Win32Registry.Hive.AppKey
import com.jetbrains.toolbox.interop.Win32Registry.Hive.HKCU
import com.jetbrains.toolbox.interop.Win32Registry.Hive.HKLM
import com.jetbrains.toolbox.platform.os.win.interop.Win32Psapi
import com.jetbrains.toolbox.tools.image.ImageData
import com.jetbrains.toolbox.tools.image.ImageType
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.ShellAPI
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

import java.awt.AlphaComposite
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO
import javax.swing.ImageIcon

import kotlin.jvm.optionals.getOrNull

import okio.Path
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

import sun.awt.shell.ShellFolder

@Suppress("unused")
object Win32Integration : Win32Processes {
  /**
   * Matches a run of backslashes only when a double quote or the end of the string follows; the
   * lookahead leaves that quote unconsumed, so only the run is doubled.
   */
  private val backslashesRegex = Regex("\\\\+(?=\"|$)")

  /**
   * Only these characters force quoting; other text, including lone backslashes, passes unchanged
   * because backslashes are literal unless a quote follows.
   */
  private fun containsCharsToBeQuoted(value: String): Boolean = value.contains(' ') || value.contains('"') || value.contains('\n') || value.contains('\t') || value.contains('\r')

  /**
   * Quote the argument so that [convertStringToArgList] will turn it back to being exactly the same string.
   * [convertStringToArgList] follows CommandLineToArgvW rules.
   */
  fun quoteArgument(arg: String): String {
    // An empty argument must become a pair of quotes, or splitting would drop it entirely.
    if (arg.isEmpty()) return "\"\""
    if (!containsCharsToBeQuoted(arg)) return arg

    // Double the number of backslashes before a double quote and escape the double quotes
    val result = arg.replace(backslashesRegex) { it.value.repeat(2) }.replace("\"", "\\\"")
    // Trailing backslashes were doubled so this closing quote stays unescaped: C:\dir x\ becomes
    // "C:\dir x\\", which splits back to C:\dir x\. Likewise say "hi" becomes "say \"hi\"".
    return "\"${result}\""
  }

  /**
   * Each argument is quoted independently and joined with single spaces, so convertStringToArgList
   * returns the same list.
   */
  fun convertArgListToString(args: List<String>) = args.joinToString(" ") { arg -> quoteArgument(arg) }

  private val argumentDelimiters = setOf(' ', '\n', '\t', '\r')

  /**
   * Splits a command line following the Microsoft C/C++ command-line parsing rules.
   */
  fun convertStringToArgList(commandLine: String): List<String> {
    val list = mutableListOf<String>()

    // Toggled only by unescaped quotes; while set, delimiters are kept as ordinary characters.
    var isInsideQuotes = false
    // Backslashes are counted, not appended, because their meaning depends on whether a quote
    // follows.
    var backslashes = 0
    // Stops runs of delimiters from producing empty arguments; a quote resets it so a quoted pair
    // still yields an empty argument. With the flag initially false, a leading delimiter or an
    // empty command line yields one empty argument.
    var emptyArgumentAdded = false
    val argument = StringBuilder()

    // Resets the counter to zero whatever number is emitted, so on a quote the unpaired backslash
    // is consumed rather than output.
    fun flushBackslashes(number: Int) {
      repeat(number) {
        argument.append('\\')
      }
      backslashes = 0
    }

    fun storeArgument() {
      // Example: a  b stores "a", then skips the second space because the builder is empty and the
      // flag is set; "" b gives an empty argument and "b".
      if (argument.isNotEmpty() || !emptyArgumentAdded) {
        list.add(argument.toString())
        argument.clear()
        emptyArgumentAdded = true
      }
    }

    for (ch in commandLine) {
      when {
        // Backslashes stay pending until the next character decides what they mean.
        ch == '\\' -> backslashes++
        ch == '\"' -> {
          // Three backslashes before a quote give one backslash plus a literal quote; two give one
          // backslash and a toggling quote.
          val isQuoteEscaped = backslashes % 2 == 1
          // Each pair of backslashes before a quote yields a single backslash
          flushBackslashes(backslashes / 2)
          if (isQuoteEscaped) {
            // An odd number of backslashes makes the quote a literal one
            argument.append('"')
          } else {
            isInsideQuotes = !isInsideQuotes
            // Lets storeArgument keep an empty quoted argument such as "".
            emptyArgumentAdded = false
          }
        }
        else -> {
          // Backslashes not followed by a quote are literal, so all pending ones are written
          // unhalved.
          flushBackslashes(backslashes)
          if (ch in argumentDelimiters && !isInsideQuotes) {
            storeArgument()
          } else {
            argument.append(ch)
          }
        }
      }
    }
    // Trailing backslashes are literal; the final argument is then stored like any delimiter-ended
    // one.
    flushBackslashes(backslashes)
    storeArgument()
    return list
  }

  private const val SW_SHOWNORMAL = 1

  /**
   * Runs the file elevated via the "runas" verb, which shows the standard UAC prompt.
   * Returns null when no handle to the started process could be obtained.
   */
  fun runProcessElevated(file: File, parameters: List<String>, workingDirectory: File): ProcessHandle? {
    Logger.info("Running elevated ${convertArgListToString(listOf(file.path) + parameters)} in $workingDirectory")
    // SEE_MASK_NOCLOSEPROCESS below asks the shell to fill hProcess, which is how the started
    // process is found.
    val shellexecuteinfo = ShellAPI.SHELLEXECUTEINFO()
    shellexecuteinfo.lpVerb = "runas"
    shellexecuteinfo.lpFile = file.path
    shellexecuteinfo.lpDirectory = workingDirectory.path
    shellexecuteinfo.nShow = SW_SHOWNORMAL
    // Parameters are quoted with the same rules, so the elevated program's parser recovers the
    // original list.
    shellexecuteinfo.lpParameters = convertArgListToString(parameters)
    shellexecuteinfo.fMask = Shell32.SEE_MASK_NOCLOSEPROCESS
    // Success is judged only from hProcess below, not from this call's return value; a declined
    // prompt leaves no usable handle.
    Shell32.INSTANCE.ShellExecuteEx(shellexecuteinfo)

    return shellexecuteinfo.hProcess?.let { hProcess ->
      if (hProcess != WinBase.INVALID_HANDLE_VALUE && hProcess.pointer != Pointer.NULL) {
        // The PID is read before the handle is closed; ProcessHandle.of is empty if the process
        // already exited, giving null.
        val pid = Kernel32.INSTANCE.GetProcessId(hProcess)
        val processHandle = ProcessHandle.of(pid.toLong()).getOrNull()
        Kernel32.INSTANCE.CloseHandle(hProcess)
        return processHandle
      }
      null
    }
  }

  /**
   * Variables whose values getCurrentUserEnvironment takes from this process instead of the
   * freshly created block.
   */
  private val preserveSystemEnvironmentVars = listOf(
    "ALLUSERSPROFILE",
    "APPDATA",
    "CommonProgramFiles",
    "CommonProgramFiles(x86)",
    "CommonProgramW6432",
    "COMPUTERNAME",
    "HOMEDRIVE",
    "HOMEPATH",
    "LOCALAPPDATA",
    "LOGONSERVER",
    "ProgramData",
    "ProgramFiles",
    "ProgramFiles(x86)",
    "ProgramW6432",
    "PUBLIC",
    "SESSIONNAME",
    "SystemDrive",
    "SystemRoot",
    "USERNAME",
    "USERDNSDOMAIN",
    "USERDOMAIN",
    "USERDOMAIN_ROAMINGPROFILE",
    "USERPROFILE"
  )

  fun getPreserveSystemEnvironmentVars(): List<String> {
    return preserveSystemEnvironmentVars
  }

  /**
   * Counts 16-bit units up to the terminating zero, stepping two bytes each; for A=1 followed by a
   * zero unit it returns 3.
   */
  private fun wcslen(ptr: Pointer): Int {
    var len = 0L
    while (ptr.getShort(len * 2) != 0.toShort())
      len++
    return len.toInt()
  }

  /**
   * Creates the environment block for the current process token and parses
   * its `name=value` entries into a map.
   */
  private fun getEnvironmentBlock(): Map<String, String> {
    val openedProcessToken = WinNT.HANDLEByReference()
    // A read-only token for this process's user is needed to build that user's environment block.
    if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ, openedProcessToken)) {
      throw Win32Exception(Kernel32.INSTANCE.GetLastError())
    }

    val ptrRef = PointerByReference()
    // With inheritance false, the block holds only system and user variables, not those of this
    // process.
    if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(ptrRef, openedProcessToken.value, false)) {
      // The error code is taken before closing the handle, since the close could overwrite the
      // last error.
      val error = Kernel32.INSTANCE.GetLastError()
      Kernel32Util.closeHandleRef(openedProcessToken)
      throw Win32Exception(error)
    }

    val result = mutableMapOf<String, String>()
    try {
      var current = ptrRef.value
      // The block is a sequence of zero-terminated UTF-16 strings ended by an empty string, so an
      // empty entry stops the loop.
      while (current.getShort(0) != 0.toShort()) {
        val lenInChars = wcslen(current)
        val entryBytes = current.getByteArray(0, lenInChars * 2)
        val entry = String(entryBytes, Charsets.UTF_16LE)
        if (!entry.contains('=')) {
          Logger.error("CreateEnvironmentBlock returned a string without '=': $entry") // no exception
        } else {
          // Splitting at the first '=' keeps any further '=' inside the value.
          result[entry.substringBefore('=')] = entry.substringAfter('=')
        }
        // Skips the string and its two-byte terminator: for A=1 the next entry starts 8 bytes
        // later.
        current = current.share(lenInChars * 2 + 2.toLong())
      }
    } finally {
      // Each cleanup step has its own try, so a failure in one is logged and neither blocks the
      // other nor replaces the result.
      try {
        Kernel32Util.closeHandleRef(openedProcessToken)
      } catch (e: Exception) {
        Logger.error(e, "Can't closeHandleRef, skipping")
      }

      try {
        val value = ptrRef.value
        if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(value)) {
          throw Win32Exception(Kernel32.INSTANCE.GetLastError())
        }
      } catch (e: Exception) {
        Logger.error(e, "Can't destroy environment block, skipping")
      }
    }
    return result
  }

  /**
   * Returns the environment block of the current user, with the variables listed in
   * [preserveSystemEnvironmentVars] taken from this process's environment.
   */
  fun getCurrentUserEnvironment(): Map<String, String> {
    // Starts from the user's block, then for each name in the list present in this process's
    // environment, this process's value replaces the block's.
    return getEnvironmentBlock().toMutableMap().apply {
      System.getenv().forEach { (name, value) ->
        if (name in preserveSystemEnvironmentVars) {
          put(name, value)
        }
      }
    }
  }

  /**
   * Only .bat targets get an icon path, the same path with the last extension replaced: run.bat
   * becomes run.ico. The check is case-sensitive.
   */
  fun String.getExternalIconPathForExecutable(): String? =
    if (endsWith(".bat")) {
      replaceAfterLast('.', "ico")
    } else {
      null
    }

  /**
   * The current user's Start Menu Programs folder.
   */
  private fun getShortcutsDirectory() = File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))

  fun ensureShortcut(lnkFileName: String, description: String, lnkTarget: String) {
    assertNotMainThread("java.io.File.exists()|mkdirs()")
    try {
      val shortcutsDirectory = getShortcutsDirectory()
      // A name that exists as a path, relative to the working directory, is used directly;
      // otherwise it is resolved under the Programs folder.
      val lnkFile = File(lnkFileName).let {
        if (it.exists())
          it
        else
          shortcutsDirectory / lnkFileName
      }
      // The shortcut is rewritten only when target or description differs; the icon is not
      // compared.
      readShortcutTarget(lnkFile)?.let {
        if (it.target == lnkTarget && it.description == description)
          return@ensureShortcut
      }
      lnkFile.parentFile.mkdirs()
      val icon = lnkTarget.getExternalIconPathForExecutable()

      NativeInteropWin32.createLnkFile(WString(lnkFile.absolutePath), WString(lnkTarget), icon?.let { WString(it) }, WString(description))
    } catch (t: Throwable) {
      Logger.error(t, "Failed to create shortcut to $lnkTarget")
    }
  }

  fun removeShortcut(lnkFileName: String) {
    assertNotMainThread("java.io.File.delete()")
    // Unlike ensureShortcut, the name is always resolved under the Programs folder; a failed
    // delete is ignored.
    val shortcutsDirectory = getShortcutsDirectory()
    (shortcutsDirectory / lnkFileName).delete()
  }

  data class LnkInfo(val target: String, val description: String)

  fun readShortcutTarget(lnkFile: File): LnkInfo? {
    assertNotMainThread("java.io.File.exists()")
    if (!lnkFile.exists())
      return null
    /**
     * Returns null when the file is missing, has no target, or cannot be read.
     */
    return try {
      val lnk = NativeInteropWin32.readLnkFile(WString(lnkFile.absolutePath))
      val target = lnk.target?.toString()
      // Values are turned into Kotlin strings before freeLnkInfo is called on the native
      // structure.
      val description = lnk.description?.toString() ?: "no description"
      NativeInteropWin32.freeLnkInfo(lnk)
      if (target.isNullOrEmpty()) null else LnkInfo(target, description)
    } catch (t: Throwable) {
      Logger.error(t, "Failed to read shortcut to $lnkFile")
      null
    }
  }

  /**
   * Relative to the Programs folder, so the shortcut sits in its own subfolder, created by mkdirs
   * in ensureShortcut.
   */
  private const val startMenuLnkFileName = "JetBrains Toolbox/JetBrains Toolbox.lnk"
  fun ensureStartMenuShortcut() {
    if (!OS.isWindows()) return
    val executable = com.jetbrains.toolbox.getApplicationExecutable()
    // The description includes the build number, so each new build fails the comparison and
    // rewrites the shortcut.
    ensureShortcut(startMenuLnkFileName, "Launches JetBrains IDEs and allows opening projects via links. (version ${Build.buildNumber})", executable.toString())
  }

  fun removeStartMenuShortcut() {
    removeShortcut(startMenuLnkFileName)
  }

  const val UNINSTALL_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Uninstall"

  /**
   * Values under this key in HKCU are started by Windows at user logon.
   */
  const val AUTORUN_REGISTRY_PATH = "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Run"

  const val AUTORUN_REGISTRY_ENTRY_NAME = "JetBrains Toolbox"

  fun ensureAutoRunEntry() {
    if (!OS.isWindows()) return
    val executable = com.jetbrains.toolbox.getApplicationExecutable()
    // Compared as an exact string, so a changed executable path rewrites the entry; a missing
    // entry reads as null and is written.
    val entryValue = "\"$executable\" --minimize"
    val existingValue = readRegValue(HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    if (existingValue != entryValue) {
      writeRegValue(HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME, entryValue)
    }
  }

  fun removeAutoRunEntry() {
    if (!OS.isWindows()) return
    val existingValue = readRegValue(HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    // Deletes only an entry that exists with content, avoiding a logged failure when it is absent.
    if (!existingValue.isNullOrEmpty()) {
      deleteRegValue(HKCU, AUTORUN_REGISTRY_PATH, AUTORUN_REGISTRY_ENTRY_NAME)
    }
  }

  /**
   * The predefined hives map to their fixed handles; AppKey wraps its stored native handle value.
   */
  private fun Win32Registry.Hive.getHkey(): WinReg.HKEY = when (this) {
    HKLM -> WinReg.HKEY_LOCAL_MACHINE
    HKCU -> WinReg.HKEY_CURRENT_USER
    is AppKey -> WinReg.HKEY(Pointer(hkey))
  }

  fun readRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, wow6432: Boolean = false): String? {
    try {
      val phkKey = WinReg.HKEYByReference()
      // The 64-bit registry view is used unless wow6432 asks for the 32-bit one.
      val rc = Advapi32.INSTANCE.RegOpenKeyEx(hkey.getHkey(), subKey, 0,
        WinNT.KEY_READ or (if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY),
        phkKey)
      if (rc != WinError.ERROR_SUCCESS) {
        throw Win32Exception(rc)
      }
      try {
        // The empty subkey reads relative to the already opened key; non-string data comes back
        // via toString, a DWORD as its decimal text.
        val value = Advapi32Util.registryGetValue(phkKey.value, "", valueName)
        return value?.toString()
      } finally {
        // The key is closed even when reading fails.
        Advapi32Util.registryCloseKey(phkKey.value)
      }
    } catch (t: Win32Exception) {
      Logger.warn("Unable to read registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
    return null
  }

  fun writeRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: String, wow6432: Boolean = false) {
    val branch = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
    try {
      // Creates the key path first, a no-op if it exists, so setting the value cannot fail on a
      // missing key; both calls use the same view.
      Advapi32Util.registryCreateKey(hkey.getHkey(), subKey, branch)
      Advapi32Util.registrySetStringValue(hkey.getHkey(), subKey, valueName, value, branch)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  fun writeRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String, value: Int, wow6432: Boolean = false) {
    val branch = if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
    try {
      Advapi32Util.registryCreateKey(hkey.getHkey(), subKey, branch)
      // Stored as a DWORD, unlike the String overload which stores a string value.
      Advapi32Util.registrySetIntValue(hkey.getHkey(), subKey, valueName, value, branch)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to write registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  fun deleteRegKeyRecursively(hKey: Win32Registry.Hive, subKey: String) {
    // Depth first: subkeys, then values, then the key itself, because a key with subkeys cannot be
    // deleted directly. Listing uses the 64-bit view; each step logs and continues on failure.
    listRegKeys(hKey, subKey).forEach { subSubKey ->
      deleteRegKeyRecursively(hKey, "$subKey\\$subSubKey")
    }
    listRegValues(hKey, subKey).forEach { valueName ->
      deleteRegValue(hKey, subKey, valueName)
    }
    deleteRegKey(hKey, subKey)
  }

  /**
   * No view flag is passed, so deletion uses the default registry view.
   */
  fun deleteRegKey(hkey: Win32Registry.Hive, subKey: String) {
    try {
      Advapi32Util.registryDeleteKey(hkey.getHkey(), subKey)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key $hkey\\$subKey: ${t.message}")
    }
  }

  fun deleteRegValue(hkey: Win32Registry.Hive, subKey: String, valueName: String) {
    try {
      Advapi32Util.registryDeleteValue(hkey.getHkey(), subKey, valueName)
    } catch (t: Win32Exception) {
      Logger.warn("Unable to delete registry key $hkey\\$subKey valueName '$valueName': ${t.message}")
    }
  }

  fun listRegKeys(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      // A missing or unreadable key gives an empty list, which makes recursive deletion of an
      // absent key a logged no-op.
      Advapi32Util.registryGetKeys(hkey.getHkey(), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry keys at $hkey\\$subKey: ${t.message}")
      emptyList()
    }
  }

  fun listRegValues(hkey: Win32Registry.Hive, subKey: String, wow6432: Boolean = false): List<String> {
    return try {
      Advapi32Util.registryGetValues(hkey.getHkey(), subKey, if (wow6432) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
    } catch (t: Win32Exception) {
      Logger.warn("Unable to list registry values at $hkey\\$subKey: ${t.message}")
      emptyList()
    }
  }

  override fun listProcesses(): List<Pair<Pid, Path>> {
    if (!OS.isWindows()) return emptyList()
    // At most 1024 PIDs are read; the byte count returned is ignored, so unfilled slots stay 0 and
    // go through the same OpenProcess check.
    val MAX_PROCESSES = 1024
    val pProcessIds = IntArray(MAX_PROCESSES)
    val dummyList = IntByReference()

    // A null Psapi binding is treated like a failed enumeration and yields an empty list.
    if (Win32Psapi.INSTANCE?.EnumProcesses(pProcessIds, MAX_PROCESSES * 4, dummyList) == true) {
      val win32 = Kernel32.INSTANCE
      val pairs = pProcessIds.toList().mapNotNull { processId ->
        val processHandle = win32.OpenProcess(
          WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ,
          false, processId) ?: return@mapNotNull null
        // The size is in and out; a failed or inaccessible query leaves the buffer zeroed, giving
        // an empty name that is skipped below.
        val filename = CharArray(256)
        val size = IntByReference(256)
        win32.QueryFullProcessImageName(processHandle, 0, filename, size)
        win32.CloseHandle(processHandle)
        val executable = Native.toString(filename)
        if (executable.isEmpty()) null else Pid(processId) to executable.toPath()
      }
      // Only the first PID seen for each executable path is kept.
      return pairs.distinctBy { it.second }
    }
    return emptyList()
  }

  fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean {
    var hasWindow = false
    // The callback returns false after the first visible window of the PID to stop enumeration;
    // the PID is compared as an Int.
    User32.INSTANCE.EnumWindows({ hWnd: WinDef.HWND?, _: Pointer? ->
      val hWndPid = IntByReference()
      User32.INSTANCE.GetWindowThreadProcessId(hWnd, hWndPid)
      if (pid.toInt() == hWndPid.value && User32.INSTANCE.IsWindowVisible(hWnd)) {
        hasWindow = true
        return@EnumWindows false
      }
      true // continue
    }, null)
    return hasWindow
  }

  fun extractIcon(executablePath: File): ImageData? {
    return try {
      // Asks the shell for an icon of up to 256 pixels; the result keeps the icon's actual size.
      val shellFolder = ShellFolder.getShellFolder(executablePath)
      val icon = ImageIcon(shellFolder.getIcon(256, 256))
      //convert to bufferedImage
      val image = BufferedImage(icon.iconWidth, icon.iconHeight, BufferedImage.TYPE_INT_ARGB)
      val g = image.createGraphics()
      // Src copies the icon's alpha as is instead of blending it onto the transparent image.
      g.composite = AlphaComposite.Src
      icon.paintIcon(null, g, 0, 0)
      g.dispose()

      // write to bytes array
      val imagesBytes = ByteArrayOutputStream()
      ImageIO.write(image, "png", imagesBytes)
      val bs = imagesBytes.toByteArray()
      return ImageData(bs, ImageType.PNG)
    }
    catch (t: Throwable) {
      Logger.error(t, "Cannot read icon from $executablePath")
      null
    }
  }

  fun registerProtocolHandler(urlScheme: String, applicationPath: Path): Boolean {
    // Writes the scheme's display name as the key's default value, then the URL Protocol marker
    // value, under HKCU only.
    writeRegValue(
      HKCU,
      "Software\\Classes\\$urlScheme",
      "",
      "\"URL: $urlScheme Protocol\"")
    writeRegValue(
      HKCU,
      "Software\\Classes\\$urlScheme",
      "URL Protocol",
      "\"\"")
    // For C:\Program Files\tb.exe the command is "C:\Program Files\tb.exe" "%1"; Windows
    // substitutes the URL for %1.
    writeRegValue(
      HKCU,
      "Software\\Classes\\$urlScheme\\shell\\open\\command",
      "",
      convertArgListToString(listOf(applicationPath.toString())) + " \"%1\"")
    // Always true, since write failures are only logged.
    return true
  }

  fun unregisterProtocolHandler(urlScheme: String): Boolean {
    // Removes the whole scheme tree, including shell\open\command; always true.
    deleteRegKeyRecursively(HKCU, "Software\\Classes\\$urlScheme")
    return true
  }

  fun isUnrestrictedConnection(): Boolean {
    // Non-Windows systems are always reported as unrestricted.
    return !OS.isWindows() || NativeInteropWin32.isUnrestrictedConnection() // for macOS and linux we are optimistic
  }

  fun openExplorerAndSelect(filename: String): Boolean {
    return if (OS.isWindows()) {
      NativeInteropWin32.openExplorerAndSelect(WString(filename))
    } else {
      false
    }
  }

  fun setFileAttributesNormal(file: File) {
    assertNotMainThread("java.io.File.canonicalPath")
    // FILE_ATTRIBUTE_NORMAL clears read-only, hidden and other attributes; the canonical path is
    // resolved first.
    val result = Kernel32.INSTANCE.SetFileAttributes(file.canonicalPath, WinDef.DWORD(WinNT.FILE_ATTRIBUTE_NORMAL.toLong()))
    if (!result)
      Logger.error("Failed to set attributes to NORMAL for $file: ${Kernel32Util.getLastErrorMessage()}")
  }
}

/**
 * Same hive-to-handle mapping as the private getHkey, available outside the object.
 */
val Win32Registry.Hive.hkey: WinReg.HKEY
  get() = when (this) {
    HKLM -> WinReg.HKEY_LOCAL_MACHINE
    HKCU -> WinReg.HKEY_CURRENT_USER
    is AppKey -> WinReg.HKEY(Pointer(hkey))
  }
