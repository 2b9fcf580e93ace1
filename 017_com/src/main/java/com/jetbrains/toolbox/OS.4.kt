/*
 * Gathers facts about the host operating system once, when the object is first used: platform
 * flags from JNA, desktop values from the environment, the process id, and labels taken from
 * tables built by decodeTable. Properties initialise in textual order, so each table must be
 * declared above the vals that index it. cpuArch, isMacArm and systemCharset are lazy and are
 * cached after their first read. glibcVersion, kernelVersion, nameAndVersion and
 * applicationExecutable are getters that run again on every access.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import com.jetbrains.toolbox.interop.LibC
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.Win32Nls
import com.sun.jna.Platform
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT.HANDLE
import com.sun.jna.ptr.IntByReference
import java.io.File
import java.nio.charset.Charset
import kotlin.text.Charsets
import org.tinylog.kotlin.Logger

object OS {

  private val strings: Array<String> = decodeTable(
    18,
    0x1d,
    intArrayOf(29, 126, 39, 6, 65, 49, 29),
    Packed("", 5, 20),
    Packed("", 7, 9)
  )

  @JvmField
  val LINUX: String = strings[13]

  @JvmField
  val MAC_OS: String = strings[6]

  @JvmField
  val WINDOWS: String = strings[9]

  /**
   * On any platform other than these three, this throws while the object is being initialised, so
   * no member of OS can be used there.
   */
  val kernelName: String = when {
    Platform.isLinux() -> strings[3]
    Platform.isMac() -> strings[0]
    Platform.isWindows() -> strings[16]
    // Linux, MAC & Windows kernels only
    else -> throw IllegalStateException(strings[1])
  }

  val type: String = when {
    Platform.isLinux() -> strings[5]
    Platform.isMac() -> strings[6]
    Platform.isWindows() -> strings[11]
    else -> strings[10]
  }

  val PID: Long = ProcessHandle.current().pid()

  private val cpuArchStrings: Array<String> = decodeTable(
    2,
    0x21,
    intArrayOf(50, 123, 35, 3, 103, 68, 33),
    Packed("", 3, 88)
  )

  /**
   * This must be lazy because isArm64 and isMac are declared further down. An eager initialiser
   * here would read their default false values.
   */
  val cpuArch: String by lazy {
    // A Mac process that processIsTranslated reports as translated gets the same value as a native
    // ARM64 process.
    if (isArm64 || (isMac && NativeInteropMacOs.processIsTranslated())) cpuArchStrings[1] else cpuArchStrings[0]
  }

  val isMac: Boolean = Platform.isMac()

  private val macArmArch: String = decodeString(113, decodeChars("", 5), intArrayOf(102, 62, 61, 13, 57, 52, 5))

  val isMacArm: Boolean by lazy { Platform.isMac() && cpuArch == macArmArch }

  val isLinux: Boolean = Platform.isLinux()

  val isWindows: Boolean = Platform.isWindows()

  @JvmField
  internal val isArm64: Boolean = Platform.isARM() && Platform.is64Bit()

  /**
   * An unset variable becomes an empty string here and in the next two fields, so these fields are
   * never null.
   */
  val xdgCurrentDesktop: String = System.getenv(strings[2]) ?: ""

  private val xdgSessionDesktop: String = System.getenv(strings[7]) ?: ""

  private val xdgSessionType: String = System.getenv(strings[4]) ?: ""

  val isLinuxWayland: Boolean = xdgSessionType.contains(strings[17])

  private val systemCharsetStrings: Array<String> = decodeTable(
    9,
    0x74,
    intArrayOf(53, 44, 80, 67, 79, 114, 116),
    Packed("", 8, 44),
    Packed("", 50, 116)
  )

  val systemCharset: Charset by lazy {
    if (isWindows) {
      val codePage = Win32Nls.INSTANCE.GetACP()
      // Code page 65001 maps straight to UTF-8 without searching the candidates below.
      if(codePage == 65001) return@lazy Charsets.UTF_8
      val candidateEncodings: Array<String> = arrayOf(
        systemCharsetStrings[0],
        systemCharsetStrings[4],
        systemCharsetStrings[1],
        systemCharsetStrings[3],
        systemCharsetStrings[2]
      )
      // Each candidate prefix is joined to the code page number, so code page 1252 tries
      // prefix+"1252" for each prefix in turn. The first name that Charset.forName resolves is
      // logged and returned.
      for (encoding in candidateEncodings) {
        try {
          val charset: Charset = Charset.forName(encoding + codePage)
          Logger.info("${systemCharsetStrings[8]}$charset${systemCharsetStrings[5]}$codePage")
          return@lazy charset
        }catch (e:Throwable){
          continue
        }
      }

      return@lazy Charset.defaultCharset()
    } else {
      Charset.defaultCharset()
    }
  }

  val glibcVersion: Version
    get() = if (isLinux) {
      try {
        // Any failure from the native call or from parsing is logged, and Version.ZERO is
        // returned, the same value non-Linux hosts get.
        LibC.INSTANCE.gnu_get_libc_version().let(::Version)
      } catch (err: Throwable){
        Logger.error(err, strings[15])
        Version.ZERO
      }
    } else {
      Version.ZERO
    }

  val fullKernelVersion
    get() = System.getProperty(strings[14])

  val kernelVersion: Version
    get() = Version(fullKernelVersion)

  val nameAndVersion: String
    get() {
      var nameAndVersionString = "$kernelName $fullKernelVersion"
      // On Linux with a recognised distro, the distro name and version are put in front of the
      // kernel text, separated by strings[8].
      if (isLinux && linuxOsReleaseInfo != LinuxDistro.unknown) {
        nameAndVersionString =
          "${linuxOsReleaseInfo.name} ${linuxOsReleaseInfo.version}${strings[8]}$nameAndVersionString" + ""
      }
      return nameAndVersionString
    }

  val applicationExecutable: File
    get() = if (isWindows) {
      // Do not use StandardPaths.applicationFile on Windows
      val pid: Int = Kernel32.INSTANCE.GetCurrentProcessId()
      // length starts at the buffer's capacity, and QueryFullProcessImageName overwrites it with
      // the number of chars written. The File below therefore uses only that prefix of the buffer.
      val hProcess: HANDLE = Kernel32.INSTANCE.OpenProcess(1024, false, pid)
      val buffer: CharArray = CharArray(260)
      val length: IntByReference = IntByReference(buffer.size)
      Kernel32.INSTANCE.QueryFullProcessImageName(hProcess, 0, buffer, length)
      Kernel32.INSTANCE.CloseHandle(hProcess)

      File(String(buffer, 0, length.value))
    } else {
      StandardPaths.applicationFile
    }

  // A packed run of encoded strings: each entry is preceded by its length, except the first one
  private class Packed(val data: String, val firstLength: Int, val key: Int)

  /**
   * Only a string shorter than two chars has the mask applied, to its single char. Longer strings
   * come back unchanged.
   */
  private fun decodeChars(data: String, mask: Int): CharArray {
    val chars = data.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor mask).toChar()
    }
    return chars
  }

  /**
   * The array is changed in place. Position i is XORed with key xor xorKeys[i % 7], so index 9
   * uses xorKeys[2].
   */
  private fun decodeString(key: Int, chars: CharArray, xorKeys: IntArray): String {
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (key xor xorKeys[index % 7])).toChar()
    }
    return String(chars).intern()
  }

  /**
   * Entries from all parts are appended in order to one table. For example, firstLength 5 with
   * data of five chars, then a char with code 3, then three chars, yields two entries. More
   * entries than size throws ArrayIndexOutOfBoundsException.
   */
  private fun decodeTable(size: Int, mask: Int, xorKeys: IntArray, vararg parts: Packed): Array<String> {
    val table = arrayOfNulls<String>(size)
    var count = 0
    for (part in parts) {
      var position = 0
      var length = part.firstLength
      while (true) {
        table[count++] = decodeString(part.key, decodeChars(part.data.substring(position, position + length), mask), xorKeys)
        position += length
        if (position >= part.data.length) break
        length = part.data[position].code
        position++
      }
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
  }

}
