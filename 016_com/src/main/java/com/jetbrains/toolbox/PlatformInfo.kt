/*
 * Gathers facts about the running platform once, when the object is initialized: OS flags from
 * JNA's Platform, an OS-specific path and id, this process's pid and three environment variables.
 * Other members read these values. baseDirectory and defaultCharset choose a Windows registry
 * source or a cross-platform one on each read. libcVersion asks the native C library for its
 * version only on Linux. Fixed texts come from a private string table that is built before the
 * init block runs.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import java.io.File
import java.nio.charset.Charset
import org.tinylog.a.W8

object PlatformInfo {

  val platformPath: String
  val platformId: String
  val pid: Long
  var userDir: String
    private set
  val mac: Boolean
  val linux: Boolean
  val windows: Boolean
  val envHome: String
  private val envTemp: String
  private val envSnap: String
  val snapPackaged: Boolean


  // decoded string table
  private val strings = buildStrings()

  /**
   * The property is read on every access and never cached.
   */
  val systemProperty
    get() = System.getProperty(strings[17])

  /**
   * The system property is wrapped in VersionNumber again on each access.
   */
  val workingDirectory: VersionNumber
    get() = VersionNumber(systemProperty)


  val libcVersion: String
    get() {
      // glibc version; empty on other platforms or when the lookup fails
      return if (linux) {
        try {
          // Any Throwable is caught, not only Exception, so errors from the native call also fall
          // back to the empty string.
          LibC.INSTANCE.gnu_get_libc_version()
        } catch (e: Throwable) {
          W8.i.d(e, strings[4])
          ""
        }
      } else {
        ""
      }
    }


  init {
    pid = ProcessHandle.current().pid()
    userDir = strings[5]

    // On an OS other than Linux, macOS or Windows this throws IllegalStateException, so the object
    // cannot be initialized there.
    if (Platform.isLinux()) {
      platformPath = strings[1]
    } else if (Platform.isMac()) {
      platformPath = strings[13]
    } else if (Platform.isWindows()) {
      platformPath = strings[2]
    } else {
      throw IllegalStateException(strings[11])
    }

    if (Platform.isLinux()) {
      this.platformId = strings[0]
    } else if (Platform.isMac()) {
      this.platformId = strings[12]
    } else if (Platform.isWindows()) {
      this.platformId = strings[7]
    } else {
      this.platformId = strings[16]
    }

    userDir = strings[14]

    this.mac = Platform.isMac()
    this.linux = Platform.isLinux()
    this.windows = Platform.isWindows()
    // Unset variables become empty strings, so these three fields are never null.
    this.envHome = System.getenv(strings[3]) ?: ""
    this.envTemp = System.getenv(strings[15]) ?: ""
    this.envSnap = System.getenv(strings[10]) ?: ""
    // snapPackaged is true when the third variable's value contains a fixed substring.
    this.snapPackaged = envSnap.contains(strings[9])
  }

  /**
   * The value is recomputed on every read; on Windows it comes from the current process path,
   * elsewhere from the data directory.
   */
  val baseDirectory: File
    get() = if (windows) File(RegistryReader.getCurrentProcessPath()) else AppPaths.getDataDir()

  val defaultCharset: Charset
    get() = if (windows) RegistryReader.getCharset() else Charset.defaultCharset()


  /**
   * Only one-character entries get an extra XOR with 23 before decoding.
   */
  private fun prepareChars(`val`: String): CharArray {
    val chars = `val`.toCharArray()
    if (chars.size < 2) {
      chars[0] = chars[0].code.xor(23).toChar()
    }
    return chars
  }

  /**
   * Same scheme as elsewhere with different constants. For example, with key 6 at index 8, 8 % 7 =
   * 1 selects 23, giving a mask of 6 xor 23 = 17.
   */
  private fun decodeString(num: Int, chars: CharArray): String {
    var index = 0
    val size = chars.size
    while (index < size) {
      val currentChar = chars[index]
      val groupId = index % 7
      chars[index] = currentChar.code.xor(num xor when (groupId) {
                                            0 -> {
                                              78
                                            }
                                            1 -> {
                                              23
                                            }
                                            2 -> {
                                              91
                                            }
                                            3 -> {
                                              18
                                            }
                                            4 -> {
                                              92
                                            }
                                            5 -> {
                                              104
                                            }
                                            else -> {
                                              23
                                            }
                                          }).toChar()
      ++index
    }
    return String(chars).intern()
  }


  /**
   * Fills 18 slots from two blocks: the first uses key 6 and a first entry of length 5, the second
   * key 13 and length 7.
   */
  private fun buildStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(18)
    var count = 0
    var key = 6
    var encoded = ""
    var length = encoded.length
    var entryLength = 5
    var pos = -1
    var secondBlock = false

    while (true) {
      // Skips the length char that precedes each following entry.
      pos++
      decoded[count++] = decodeString(key, prepareChars(encoded.substring(pos, pos + entryLength)))
      pos += entryLength
      if (pos < length) {
        // every following entry is prefixed with its length
        entryLength = encoded[pos].code
        continue
      }
      if (secondBlock) {
        break
      }
      secondBlock = true
      encoded = ""
      length = encoded.length
      entryLength = 7
      pos = -1
      key = 13
    }

    @Suppress("UNCHECKED_CAST")
    return decoded as Array<String>
  }
}
