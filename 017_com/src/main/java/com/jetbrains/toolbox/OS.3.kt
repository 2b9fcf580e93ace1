/*
 * Detects the host platform and exposes it as flags, names, CPU architecture, kernel and glibc
 * versions, the running executable's path and a system charset. Text values come from string
 * tables that decodeStrings builds when the object initializes. Those table fields are declared
 * before the eager fields that index them, so they are filled first. cpuArch, isMacArm and
 * systemCharset are computed on first read, while getters such as nameAndVersion and glibcVersion
 * recompute on every read.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

object OS {
  val cpuArch: String by lazy {
    val x86 = cpuArchStrings[0]
    val arm64 = cpuArchStrings[1]
    
    // Reports the arm64 entry on 64-bit ARM, and also on a Mac where
    // NativeInteropMacOs.processIsTranslated() returns true; every other case gets the x86 entry.
    return@lazy if (isArm64 || (isMac && NativeInteropMacOs.processIsTranslated())) arm64 else x86
  }

  val isMacArm: Boolean by lazy {
    val armArchName = macArmArchName
    // True only on macOS when cpuArch equals this separately decoded name, so it follows cpuArch's
    // translated-process rule.
    Platform.isMac() && (cpuArch == armArchName)
  }

  val fullKernelVersion get() = System.getProperty(strings[6])

  val kernelVersion: Version get() = Version(fullKernelVersion)

  val nameAndVersion: String
    get() {
      var string = "$kernelName $fullKernelVersion"

      // The distribution name and version, joined by strings[2], are prefixed only on Linux with
      // known release info; otherwise just kernel name and version.
      return if (isLinux && linuxOsReleaseInfo != LinuxDistro.unknown) {
        "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version}${strings[2]}${string}"
      }
      else string
    }

  val glibcVersion: Version
    get() = if (isLinux) {
      // Any Throwable from the native call is logged and turned into Version.ZERO, the same result
      // as on non-Linux platforms.
      try {
        Version(LibC.INSTANCE.gnu_get_libc_version())
      }
      catch (e: Throwable) {
        Logger.error(e, strings[10])
        Version.ZERO
      }
    }
    else {
      Version.ZERO
    }

  val applicationExecutable: File
    get() = when {
      isWindows -> {
        val currentProcessId = Kernel32.INSTANCE.GetCurrentProcessId()
        val hProcess = Kernel32.INSTANCE.OpenProcess(1024, false, currentProcessId)
        val chars = CharArray(260)
        // The reference starts at the buffer size of 260 and is replaced by the written length, so
        // the String takes only that many chars.
        val chars1 = IntByReference(chars.size)
        Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, chars, chars1)
        Kernel32.INSTANCE.CloseHandle(hProcess)
        File(String(chars, 0, chars1.value))
      }
      else -> StandardPaths.getApplicationFile()
    }

  /**
   * Starts as four null slots; systemCharset only checks whether it is null.
   */
  @JvmStatic
  var remoteFeedItems: Array<RemoteFeedItem?>? = arrayOfNulls(4)

  /**
   * XORs the first char with firstCharKey only when the text is one char long; longer text comes
   * back unchanged.
   */
  private fun xorChars(encryptedString: String, firstCharKey: Int): CharArray {
    var chars = encryptedString.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor firstCharKey).toChar()
    }
    return chars
  }

  private fun xorHash(hash: Int, index: Int, keys: IntArray): Int {
    // The key cycles over seven entries by index, e.g. index 9 uses keys[2].
    return hash xor keys[index % 7]
  }

  private fun decodeString(hash: Int, chars: CharArray, keys: IntArray): String {
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor xorHash(hash, i, keys)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
  }

  /*
  strings are stored xor-obfuscated and decoded once at initialization;
  each part holds its encoded text, the length of its first entry and its hash,
  every further entry is preceded by a char giving its length
 */
  private fun decodeStrings(count: Int, firstCharKey: Int, keys: IntArray, vararg parts: Triple<String, Int, Int>): Array<String> {
    // Entries fill one array in order across all parts, so count must cover the total entry count.
    val returnArray = Array(count) { "" }
    var arrayIndex = 0

    for ((encodedStrings, firstLength, hash) in parts) {
      var charsLeft = firstLength
      // Starting at -1 makes the first increment land on 0; later increments skip each length
      // char. E.g. first length 3, then a length char at 3 holding 2: reads 0..2, then 4..5, then
      // stops when the position reaches 6, the string's end.
      var currentPosition = -1

      while (true) {
        currentPosition++
        val encodedChars = encodedStrings.substring(currentPosition, currentPosition + charsLeft)
        val decodedValue = decodeString(hash, xorChars(encodedChars, firstCharKey), keys)
        returnArray[arrayIndex++] = decodedValue

        currentPosition += charsLeft
        if (currentPosition >= encodedStrings.length) break

        charsLeft = encodedStrings[currentPosition].code
      }
    }
    return returnArray
  }

  private val strings: Array<String> = decodeStrings(
    18, 0x18, intArrayOf(69, 40, 127, 103, 88, 84, 24),
    Triple("", 19, 122),
    Triple("", 5, 93)
  )

  private val cpuArchStrings: Array<String> = decodeStrings(
    2, 0x75, intArrayOf(88, 20, 66, 68, 21, 94, 117),
    Triple("", 3, 49)
  )

  private val macArmArchName: String = decodeString(79, xorChars("", 0x4d), intArrayOf(33, 13, 17, 3, 2, 122, 77))

  private val systemCharsetStrings: Array<String> = decodeStrings(
    9, 0x39, intArrayOf(6, 69, 31, 17, 45, 4, 57),
    Triple("", 7, 11),
    Triple("", 3, 53)
  )

  val LINUX = strings[16]
  val MAC_OS = strings[7]
  val WINDOWS = strings[11]
  /**
   * Throws during object initialization on any other platform, so the first access to OS fails
   * there; type instead falls back to strings[1].
   */
  val kernelName = when {
    Platform.isLinux() -> strings[9]
    Platform.isMac() -> strings[3]
    Platform.isWindows() -> strings[12]
    else -> throw IllegalStateException(strings[0])
  }
  val type = when {
    Platform.isLinux() -> strings[5]
    Platform.isMac() -> strings[7]
    Platform.isWindows() -> strings[13]
    else -> strings[1]
  }
  val PID: Long = ProcessHandle.current().pid()
  val isMac = Platform.isMac()
  val isLinux = Platform.isLinux()
  val isWindows = Platform.isWindows()
  internal val isArm64 = Platform.isARM() && Platform.is64Bit()

  /**
   * Unset variables become empty strings, so isLinuxWayland is false without a session type.
   */
  val xdgCurrentDesktop:String = System.getenv(strings[14]) ?: ""
  private val xdgSessionDesktop:String = System.getenv(strings[17]) ?: ""
  private val xdgSessionType = System.getenv(strings[4]) ?: ""
  val isLinuxWayland = xdgSessionType.contains(strings[15])

  val systemCharset: Charset by lazy {
    if (isWindows) {
      val codepage = Win32Nls.INSTANCE.GetACP()

      if(codepage == 65001) return@lazy Charsets.UTF_8

      // try each charset name prefix combined with the active code page
      (arrayOf(systemCharsetStrings[2], systemCharsetStrings[8], systemCharsetStrings[1], systemCharsetStrings[7], systemCharsetStrings[4])).forEach {
        try {
          // Each prefix is joined with the code page number, e.g. 1252; the first name
          // Charset.forName accepts is logged and returned.
          val charset = Charset.forName(it + codepage)
          Logger.info(systemCharsetStrings[5] + charset + systemCharsetStrings[6] + codepage)
          return@lazy charset
        }
        catch (e: Throwable) {
          // A rejected name moves on to the next prefix while remoteFeedItems is set; when it is
          // null the default charset is returned at once.
          if (remoteFeedItems == null) return@lazy Charset.defaultCharset()
        }
      }
        // Reached when no prefix yields a charset.
        Charset.defaultCharset()
    }
    else Charset.defaultCharset()
  }
}
