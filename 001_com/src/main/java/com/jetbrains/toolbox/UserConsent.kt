package com.jetbrains.toolbox

import c.a.BP
import com.jetbrains.toolbox.serialization.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

/**
 * Utility to acquire user consent to the license
 */
class UserConsent(
  private val storage: LicenseStorage,
  private val productName: String = strings[4]
) {
  private val registryKey: String = strings[14]
  private val registryValue: String = strings[21]

  init {
    try {
      val outdated = Ref.BooleanRef()
      outdated.element = isOutdated()
      val remoteVersion = Ref.ObjectRef<String>()
      remoteVersion.element = readBundledVersion().toString()
      BP.a(null, VersionCheckTask(this, outdated, remoteVersion, null), 1, null)
    } catch (e: Throwable) {
      Logger.error(e, strings[10])
    }
  }

  private val stateFlow: Signal<Unit> = Signal()

  fun isOutdated(): Boolean {
    return readBundledVersion().getHead() <= readStoredVersion().getHead()
  }

  /**
   * Returns an anonymous device identifier; a random one is created and stored on first use
   */
  fun getDeviceId(): String {
    return Preferences2.getValue("", strings[20]) ?: UUID.randomUUID().toString().also {
      Preferences2.setValue("", strings[8], it)
    }
  }

  /**
   *  Returns the stored session id; if no id exists, will create one
   */
  fun getDateStamp(): String = Preferences2.getValue("", strings[5]) ?: createSessionId()

  private fun createSessionId(): String {
    val dateStamp = DateTimeFormatter.ofPattern(strings[7]).format(LocalDate.now())
    val operatingSystem =
      if (Settings.instance.isWindowsOs()) 1 else
        if (Settings.instance.isMacOs()) 2 else
          if (Settings.instance.isLinuxOs()) 3 else 0

    val combinedString = "$dateStamp$operatingSystem${UUID.randomUUID()}"
    Preferences2.setValue("", strings[0], combinedString)

    return combinedString
  }

  /**
   * Reads the first line of the stream as a version; an unreadable stream gives an empty version
   */
  private fun readVersionFrom(stream: InputStream): Version {
    val versionString = try {
      InputStreamReader(stream).use { reader ->
        val version = reader
          .buffered()
          .readLine()
          .replace(strings[16], "")
          .replace(strings[12], "")
          .trim()
        version
      }
    } catch (e: Throwable) {
      ""
    }
    return Version(versionString)
  }

  /**
   * Reads the bundled version
   */
  private fun readBundledVersion(): Version {
    return readVersionFrom(openBundledVersionStream())
  }

  /**
   * Reads the version stored in the preferences for this product
   */
  private fun readStoredVersion(): Version {
    return Version(Preferences2.getValue(strings[15], productName) ?: "")
  }

  /**
   * Opens the bundled version resource
   */
  private fun openBundledVersionStream(): InputStream {
    return javaClass.getResourceAsStream(strings[23])
  }


  /**
   * Stores the user's consent for accepting the given tool's version
   */
  private suspend fun recordConsent(accepted: Boolean, version: String) {
    storage.setLicenseAccepted(accepted, version)
  }

  /**
   * Records the user's decision; declining exits the process
   */
  suspend fun updateConsent(accepted: Boolean) {
    if (!accepted) {
      Logger.c(strings[22])
      this.recordConsent(false, "")

      // remove the stored registry value
      if (Settings.instance.isWindowsOs()) {
        Registry.deleteRegistryValue(RegistryHive.RegistryHive_HKCU, this.registryKey, this.registryValue)
      }

      exitProcess(1)
    }

    Logger.info(strings[1])
    val bundledVersion = readBundledVersion().toString()
    Preferences2.setValue(strings[19], productName, bundledVersion)
    recordConsent(true, bundledVersion)

    if (Settings.instance.isWindowsOs()) {
      Registry.setRegistryValue(RegistryHive.RegistryHive_HKCU, this.registryKey, this.registryValue, bundledVersion)
    }

    stateFlow.fire()
  }

  companion object {
    // string table decoded when the class is initialized
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
      val table = arrayOfNulls<String>(24)
      var count = 0
      var blob = ""
      var chunkLength = '\t'.code
      var seed = 57
      var position = -1
      var lastBlob = false
      while (true) {
        position++
        val chunk = blob.substring(position, position + chunkLength)
        table[count++] = decode(seed, toChars(chunk))
        position += chunkLength
        if (position < blob.length) {
          chunkLength = blob[position].code
          continue
        }
        if (lastBlob) break
        // the remaining entries come from a second blob decoded with another seed
        lastBlob = true
        blob = ""
        chunkLength = '0'.code
        position = -1
        seed = 74
      }
      @Suppress("UNCHECKED_CAST")
      return table as Array<String>
    }

    private fun toChars(value: String): CharArray {
      val chars = value.toCharArray()
      if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x59).toChar()
      }
      return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
      for (index in chars.indices) {
        val key = when (index % 7) {
          0 -> 106
          1 -> 56
          2 -> 91
          3 -> 95
          4 -> 125
          5 -> 64
          else -> 89
        }
        chars[index] = (chars[index].code xor (seed xor key)).toChar()
      }
      return String(chars).intern()
    }
  }
}
