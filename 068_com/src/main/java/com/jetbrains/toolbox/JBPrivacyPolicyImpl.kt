/*
 * Tracks whether the bundled privacy policy has been accepted and provides per-machine
 * identifiers. The constructor reads the policy version from the first line of a bundled resource,
 * compares its major part with the last accepted version kept in SettingsStore, and passes the
 * result to the storage manager. accept either records a rejection and ends the process, or stores
 * the current version in settings, in the storage manager and, on Windows, in the registry. A user
 * id and a device id are read from settings or generated and stored.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Version
import java.io.InputStream
import java.io.InputStreamReader
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.DecimalStyle
import java.util.Locale
import java.util.UUID
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

class JBPrivacyPolicyImpl(
  private val storageManager: StorageManagerImpl,
  private val keyName: String = PrivacyPolicyStrings.strings[4]
) : JBPrivacyPolicy {

  /**
   * Runs during construction and blocks the calling thread on the suspend call; any Throwable is
   * logged instead of thrown, so construction itself does not fail.
   */
  init {
    try {
      runBlocking {
        updateStorage(isAccepted(), getActualPrivacyPolicyVersion().toString())
      }
    } catch (e: Throwable) {
      Logger.error(e, PrivacyPolicyStrings.strings[15])
    }
  }

  /**
   * accepts the actual privacy policy and stores its version; a rejection is stored and ends the process
   */
  override suspend fun accept(accepted: Boolean) {
    // Storage is set to not accepted with an empty version before exitProcess(1), which does not
    // return.
    if (!accepted) {
      Logger.error(PrivacyPolicyStrings.strings[8])
      updateStorage(false, "")
      if (OS.isWindows) {
        Win32Integration.deleteRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU, PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER)
      }
      exitProcess(1)

    } else {
      Logger.info(PrivacyPolicyStrings.strings[3])

      // The version is read once and reused, so settings, storage manager and registry all receive
      // the same string.
      val actualPrivacyPolicyVersion = getActualPrivacyPolicyVersion().toString()
      SettingsStore.putString(PrivacyPolicyStrings.strings[2], keyName, actualPrivacyPolicyVersion)
      updateStorage(true, actualPrivacyPolicyVersion)

      if (OS.isWindows) {
        Win32Integration.writeRegValue(Win32Integration.RegistryHive.RegistryHive_HKCU,
          PRIVACY_POLICY_REGISTRY_PATH_RESHARPER, PRIVACY_POLICY_REGISTRY_KEY_RESHARPER,
          actualPrivacyPolicyVersion);
      }
    }
  }

  /**
   * returns true if the major version of the actual privacy policy was accepted
   */
  override fun isAccepted() =
    getActualPrivacyPolicyVersion().majorVersion() <= getLastAcceptedPrivacyPolicyVersion().majorVersion()

  /**
   * A stored value is returned if present; otherwise a new random UUID is written to settings and
   * returned.
   */
  fun userIdOnMachine(): String {
    return SettingsStore.getString("", PrivacyPolicyStrings.strings[19])
           ?: UUID.randomUUID().toString().also {
             SettingsStore.putString("", PrivacyPolicyStrings.strings[7], it)
           }
  }

  /**
   * A stored id is kept only when deviceIdIsValid accepts it; otherwise a new one is generated and
   * stored.
   */
  fun deviceId(): String =
    SettingsStore.getString("", PrivacyPolicyStrings.strings[26])
      ?.takeIf { deviceIdIsValid(it) }
    ?: generateDeviceId()

  private fun generateDeviceId(): String {
    // Locale.US and DecimalStyle.STANDARD make the date independent of the default locale's digits
    // and names.
    val localDateString = DateTimeFormatter.ofPattern(PrivacyPolicyStrings.strings[5],
                                                      Locale.US)
      .withDecimalStyle(DecimalStyle.STANDARD)
      .format(LocalDate.now())
    // If the formatted date does not match the regex, a fixed fallback string is used in its
    // place.
    val localDate = Regex(PrivacyPolicyStrings.strings[20]).matches(localDateString)
                      .takeIf { it }
                      ?.let { localDateString } ?: PrivacyPolicyStrings.strings[6]

    // Checked in order: 1 for Windows, 2 for Mac, 3 for Linux, 0 otherwise.
    val operatingSystemIndex = when {
      OS.isWindows -> 1
      OS.isMac -> 2
      OS.isLinux -> 3
      else -> 0
    }
    // The id is the date, then the single OS digit, then a hyphenated UUID, so on Windows the date
    // is directly followed by "1" and the UUID.
    return "$localDate$operatingSystemIndex${UUID.randomUUID()}"
      .also { SettingsStore.putString("", PrivacyPolicyStrings.strings[13], it) }
  }

  private fun readVersionFrom(s: InputStream): Version {
    // Only the first line is read; two fixed substrings are removed and whitespace trimmed, and
    // any failure while reading yields an empty version string.
    val version = try {
      InputStreamReader(s)
        .use { it.buffered().readLine() }
        .replace(PrivacyPolicyStrings.strings[0], "")
        .replace(PrivacyPolicyStrings.strings[12],
                 "")
        .trim()
    } catch (e: Throwable) {
      ""
    }
    return Version(version)
  }

  private fun getActualPrivacyPolicyVersion(): Version {
    return readVersionFrom(getBundledPrivacyPolicy())
  }

  private fun getLastAcceptedPrivacyPolicyVersion(): Version {
    // A missing setting gives Version(""), which isAccepted then compares against the bundled
    // version.
    val lastAcceptedPrivacyPolicyVersion = SettingsStore.getString(PrivacyPolicyStrings.strings[1], keyName) ?: ""
    return Version(lastAcceptedPrivacyPolicyVersion)
  }

  private fun getBundledPrivacyPolicy(): InputStream {
    return javaClass.getResourceAsStream(PrivacyPolicyStrings.strings[14])
  }

  private suspend fun updateStorage(accepted: Boolean, actualVersion: String) {
    storageManager.setPrivacyPolicyAccepted(accepted, actualVersion)
  }

  private val PRIVACY_POLICY_REGISTRY_PATH_RESHARPER = PrivacyPolicyStrings.strings[18]
  private val PRIVACY_POLICY_REGISTRY_KEY_RESHARPER = PrivacyPolicyStrings.strings[11]

  companion object {
    /**
     * checks a stored device id against the expected format
     */
    fun deviceIdIsValid(deviceId: String): Boolean {
      // The regex is compiled anew on every call.
      return Regex(PrivacyPolicyStrings.companionStrings[0]).matches(deviceId)
    }
  }
}
