package com.jetbrains.app.os

import com.jetbrains.app.os.win.Win32RegistryHelper
import com.sun.jna.platform.win32.WinReg
import java.nio.charset.Charset

/**
 * A Linux distribution as its release file describes it.
 */
data class LinuxDistroInfo(
  val id: String,
  val version: String,
  val name: String?,
  val prettyName: String?,
)

/**
 * What is reported when no release file tells the distribution.
 */
val unknownLinuxDistroInfo: LinuxDistroInfo = LinuxDistroInfo(id = "unknown", version = "", name = null, prettyName = null)

data class LinuxInfo(
  val distroInfo: LinuxDistroInfo,
  val glibcVersion: String,
) : AdvancedOsInfo {
  override val systemCharset: Charset
    get() = Charset.defaultCharset()
}

data object MacInfo : AdvancedOsInfo {
  override val systemCharset: Charset
    get() = Charset.defaultCharset()
}

/**
 * Windows with the charset of its ANSI code page.
 */
data class WindowsInfo(
  val charset: Charset,
) : AdvancedOsInfo {
  override val systemCharset: Charset
    get() = charset

  val systemVersion: String
    get() = Os.currentVersion

  /**
   * The release name Windows shows, such as "23H2"; null where the registry does not have it.
   */
  val systemDisplayVersion: String?
    get() = Win32RegistryHelper.readRegValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "DisplayVersion")
}
