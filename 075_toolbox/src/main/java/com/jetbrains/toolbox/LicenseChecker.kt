/*
 * Tracks whether the app's license is active and which version is installed, and posts each change
 * as a FlaggedValueSetterAction to the shared PersistentState. On construction it posts a first
 * event built from comparing the bundled version resource with a stored latest version.
 * handleLicenseState then either clears state and ends the process, or records the current version
 * and notifies listeners. The companion object builds the string table once, at class load, and
 * every key, name and pattern comes from it.
 */
package com.jetbrains.toolbox

import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.system.exitProcess
import org.tinylog.a.W7

class LicenseChecker(
  private val dispatcher: PersistentState,
  private val appId: String = strings[13]
) {
  private val registryKey = strings[11]
  private val registryValue = strings[4]

  /**
   * Kotlin runs initializers in declaration order, so this block runs before listeners below is
   * set and must not use it; any failure here is only logged.
   */
  init {
    try {
      postEvent(isUpToDate(), getInstalledVersion().toString())
    } catch (cause: Throwable) {
      W7.i.d(cause, strings[21])
    }
  }

  private val listeners = ListenerRegistry<Unit>()

  /**
   * When inactive, the process ends with status 1 and nothing after the if runs. When active, the
   * installed version goes to PreferenceStore, the event, and the registry on Windows, and then
   * listeners are triggered.
   */
  fun handleLicenseState(active: Boolean) {
    if (!active) {
      W7.i.d(strings[19])
      postEvent(false, "")
      if (PlatformInfo.isWindows()) {
        WindowsShell.deleteRegistryValue(
          RegistryHive.HKCU,
          registryKey,
          registryValue
        )
      }
      exitProcess(1)
    }
    W7.i.b(strings[1])
    val currentVersion = getInstalledVersion().toString()
    PreferenceStore.put(strings[15], appId, currentVersion)
    postEvent(true, currentVersion)
    if (PlatformInfo.isWindows()) {
      WindowsShell.writeRegistryValue(
        RegistryHive.HKCU,
        registryKey,
        registryValue,
        currentVersion
      )
    }
    ResetTrigger.trigger(listeners)
  }

  /**
   * Only the first segment of each version is compared, so installed 2.5 against stored 3.0 gives
   * true, as does 2.5 against 2.1.
   */
  fun isUpToDate(): Boolean =
    getInstalledVersion().getFirstSegment() <= getLatestVersion().getFirstSegment()

  fun getOrCreateUuid(): String {
    return PreferenceStore.get("", strings[5]) ?: UUID.randomUUID()
      .toString().also {
        PreferenceStore.put("", strings[0], it)
      }
  }

  fun getOrCreateSessionId(): String {
    return PreferenceStore.get("", strings[20]) ?: generateDailyId()
  }

  /**
   * Builds date text, then a one-digit OS code (1 Windows, 2 macOS, 3 Linux, 0 other), then a
   * random UUID. The value is stored before it is returned.
   */
  private fun generateDailyId(): String {
    val formattedDate = DateTimeFormatter.ofPattern(strings[18]).format(
      LocalDate.now())
    val osId = when {
      PlatformInfo.isWindows() -> 1
      PlatformInfo.isMac() -> 2
      PlatformInfo.isLinux() -> 3
      else -> 0
    }
    return "$formattedDate$osId${UUID.randomUUID()}".also {
      PreferenceStore.put(
        "",
        strings[2],
        it
      )
    }
  }

  /**
   * Reads only the first line, removes two marker strings and trims. Any exception while reading
   * yields Version("") instead of propagating.
   */
  private fun readVersion(stream: InputStream): Version = try {
    InputStreamReader(stream).use { it.buffered().readLine() }
      .replace(strings[22], "")
      .replace(strings[10], "")
      .trim()
  } catch (ignore: Throwable) {
    ""
  }.let(::Version)

  private fun getInstalledVersion(): Version {
    return readVersion(openVersionResource())
  }

  private fun getLatestVersion(): Version {
    val tempVersion = strings[9]
    val version = PreferenceStore.get(tempVersion, appId) ?: ""
    return Version(version)
  }

  /**
   * The declared non-null return makes a missing resource throw here, outside readVersion's catch.
   */
  private fun openVersionResource(): InputStream =
    javaClass.getResourceAsStream(strings[7])

  private fun postEvent(active: Boolean, version: String) {
    dispatcher.modifyState(
      FlaggedValueSetterAction(active, version)
    )
  }

  companion object {
    /**
     * Fixed positions 0 to 22 are filled by the init block below.
     */
    private val strings: Array<String>

    // Builds the string table from two packed, length-prefixed segments.
    init {
      val table = arrayOfNulls<String>(23)
      var count = 0
      var data = ""
      var length = ""
        .length
      var chunk = 18
      var pos = -1
      outer@ while (true) {
        var key = 5
        pos++
        var piece = data.substring(pos, pos + chunk)
        var stage = -1
        while (true) {
          val decoded = unmask(key, prepare(piece))
          if (stage == 0) {
            table[count++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = data[pos].code
            } else {
              break@outer
            }
          } else {
            table[count++] = decoded
            pos += chunk
            if (pos < length) {
              chunk = data[pos].code
              continue@outer
            }
            data = ""
            length = ""
              .length
            chunk = 29
            pos = -1
          }
          key = 4
          pos++
          piece = data.substring(pos, pos + chunk)
          stage = 0
        }
      }
      @Suppress("UNCHECKED_CAST")
      strings = table as Array<String>
    }

    /**
     * Only inputs shorter than two characters get this extra XOR with 0x37 on their first
     * character.
     */
    private fun prepare(input: String): CharArray {
      val arr = input.toCharArray()
      if (arr.size < 2)
        arr[0] = (arr[0].code xor 0x37).toChar()
      return arr
    }

    /**
     * Each character is XORed with key XOR a mask picked by index mod 7, so applying it twice with
     * the same key restores the input; results are interned.
     */
    private fun unmask(key: Int, arr: CharArray): String {
      for (i in arr.indices) {
        val mask = when (i % 7) {
          0 -> 71
          1 -> 11
          2 -> 18
          3 -> 93
          4 -> 92
          5 -> 97
          else -> 55
        }
        arr[i] = (arr[i].code xor (key xor mask)).toChar()
      }
      return String(arr).intern()
    }
  }
}
