/*
 * Tracks whether the user has accepted the end-user agreement by comparing the major version
 * written on the bundled agreement text's first line with the last accepted version. That version
 * is kept in Java preferences and, on Windows, mirrored to a registry value under HKCU. Setting
 * accepted to true stores the current text's version. Setting it to false logs an error, deletes
 * the Windows registry value and calls exitCallback, which by default ends the process with status
 * 1.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.intellij.JavaPreferences
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Registry
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import org.tinylog.kotlin.Logger
import java.io.StringReader

class EndUserAgreementManagerImpl(
  private val config: EuaConfig,
  private val javaPreferences: JavaPreferences,
  private val exitCallback: () -> Unit = {
    kotlin.system.exitProcess(1)
  }
) : EndUserAgreementManager {

  // Read from the context class loader resource named by config.fileName; a missing resource gives
  // an empty string.
  override val euaText: String by lazy {
    Thread.currentThread().contextClassLoader.getResourceAsStream(config.fileName)?.use { inputStream ->
      inputStream.readAllBytes().toString(Charsets.UTF_8)
    }.orEmpty()
  }

  // The version is stored as an HTML comment on the first line of the agreement text
  private val actualVersion: BuildNumber by lazy {
    if (euaText.isEmpty()) {
      BuildNumber.ZERO
    } else {
      val firstLine = StringReader(euaText).use { it.buffered().readLine() }
      // For a first line such as "<!-- 3.1 -->", the markers are stripped and "3.1" is parsed.
      BuildNumber(firstLine.replace("<!-- ", "").replace(" -->", "").trim())
    }
  }

  private val EUA_REGISTRY_PATH_RESHARPER = "SOFTWARE\\JetBrains\\Platform"

  override var accepted: Boolean
    get() {
      val actualMajorVersion = actualVersion.majorVersion()
      val acceptedMajorVersion = lastAccepted.majorVersion()
      // Example: actual major "10" and accepted "9" compare as 10 <= 9, which is false, whereas
      // string comparison would give "10" <= "9" as true.
      val actualIntMajorVersion = actualMajorVersion.toIntOrNull()
      val acceptedIntMajorVersion = acceptedMajorVersion.toIntOrNull()
      // Compare numerically when both major versions are numbers, otherwise as strings
      return if (actualIntMajorVersion != null && acceptedIntMajorVersion != null) {
        actualIntMajorVersion <= acceptedIntMajorVersion
      } else {
        actualMajorVersion <= acceptedMajorVersion
      }
    }
    set(value) {
      if (!value) {
        Logger.error("Privacy Policy not accepted! Exiting immediately")
        if (OS.isWindows()) {
          Win32Integration.deleteRegValue(
            Win32Registry.Hive.HKCU,
            /* key = */ EUA_REGISTRY_PATH_RESHARPER,
            /* name = */ config.registryKeyName
          )
        }
        exitCallback()
      }

      // Accepting records the bundled text's version, so a new text with a higher major version
      // makes accepted false again.
      lastAccepted = actualVersion
    }

  override var lastAccepted: BuildNumber
    get() {
      // With no stored preference the version is "0", so any text whose major version is above
      // zero reads as not accepted.
      val lastAccepted = javaPreferences.read("privacy_policy", config.javaPrefsKeyName) ?: "0"
      return BuildNumber(lastAccepted)
    }
    set(value) {
      Logger.info("Privacy Policy accepted, storing on local machine")
      val version = value.toString()
      javaPreferences.write("privacy_policy", config.javaPrefsKeyName, version)

      if (OS.isWindows()) {
        Win32Integration.writeRegValue(
            Win32Registry.Hive.HKCU,
            /* key = */ EUA_REGISTRY_PATH_RESHARPER,
            /* name = */ config.registryKeyName,
            /* value = */ version)
      }
    }
}
