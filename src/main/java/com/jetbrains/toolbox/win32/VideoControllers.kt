package com.jetbrains.toolbox.win32

import com.sun.jna.Platform
import com.sun.jna.platform.win32.COM.WbemcliUtil

/**
 * A graphics adapter as Windows lists it (WMI class Win32_VideoController).
 */
data class VideoController(val name: String, val driverVersion: String)

private enum class VideoControllerProperty { Name, DriverVersion }

/**
 * Every graphics adapter that WMI lists; none on other systems.
 */
fun allAvailableVideoControllers(): List<VideoController> {
  if (!Platform.isWindows()) return emptyList()
  val controllers = mutableListOf<VideoController>()
  withCom {
    val rows = WbemcliUtil.WmiQuery("Win32_VideoController", VideoControllerProperty::class.java).execute()
    for (i in 0 until rows.resultCount) {
      controllers += VideoController(
        rows.getValue(VideoControllerProperty.Name, i) as? String ?: "",
        rows.getValue(VideoControllerProperty.DriverVersion, i) as? String ?: "",
      )
    }
  }
  return controllers
}
