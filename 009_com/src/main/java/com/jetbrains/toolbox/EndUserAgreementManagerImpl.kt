/*
 * Tracks whether the user has accepted the privacy policy stored as the resource named by
 * EuaConfig. The first line of that resource holds its version inside an HTML comment. Acceptance
 * compares that version's major number with the version stored in Java preferences. Setting the
 * flag either records the current version (also under HKCU on Windows) or ends the process.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import kotlin.system.exitProcess
import org.tinylog.kotlin.Logger

class EndUserAgreementManagerImpl(private val config: EuaConfig) : EndUserAgreementManager {

  /**
   * The text is read once through the context class loader; a missing resource gives an empty
   * string.
   */
  override val euaText: String by lazy {
    Thread.currentThread().contextClassLoader.getResourceAsStream(config.fileName)?.use { euaStream ->
      String(euaStream.readAllBytes(), Charsets.UTF_8)
    } ?: ""
  }

  private val actualPrivacyPolicyVersion: BuildNumber by lazy {
    if (euaText.isEmpty())
      BuildNumber.ZERO
    else {
      // A first line of "<!-- 2.1 -->" becomes "2.1" once the comment markers are stripped.
      val versionText = euaText.reader().use { it.buffered().readLine() }.replace("<!-- ", "").replace(" -->", "").trim()
      BuildNumber(versionText)
    }
  }

  /**
   * Only major versions are compared, so a stored 2.0 counts as accepted for a 2.5 policy but not
   * for a 3.0 policy.
   */
  override var accepted: Boolean
    get() = actualPrivacyPolicyVersion.majorVersion <= lastAcceptedPrivacyPolicyVersion.majorVersion
    set(value) {
      // Rejection removes the Windows registry value and exits with status 1, so no code after
      // this setter runs.
      if (!value) {
        Logger.error("Privacy Policy not accepted! Exiting immediately")
        if (OS.isWindows())
          Win32Integration.deleteRegValue(Win32Registry.Hive.HKCU, EUA_REGISTRY_PATH_RESHARPER, config.registryKeyName)
        exitProcess(1)
      } else {
        Logger.info("Privacy Policy accepted, storing on local machine")
        val actualParsedVersion = actualPrivacyPolicyVersion.toString()
        JavaPreferences.write("privacy_policy", config.javaPrefsKeyName, actualParsedVersion)
        if (OS.isWindows())
          Win32Integration.writeRegValue(Win32Registry.Hive.HKCU, EUA_REGISTRY_PATH_RESHARPER, config.registryKeyName, actualParsedVersion)
      }
    }

  private val lastAcceptedPrivacyPolicyVersion: BuildNumber
    get() {
      // When nothing is stored, the version reads as "0".
      val actualVersion = JavaPreferences.read("privacy_policy", config.javaPrefsKeyName) ?: "0"
      return BuildNumber(actualVersion)
    }

  private val EUA_REGISTRY_PATH_RESHARPER = "SOFTWARE\\JetBrains\\Platform"
}
