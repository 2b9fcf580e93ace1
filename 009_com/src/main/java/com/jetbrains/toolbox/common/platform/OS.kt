/*
 * Maps the JNA platform type to one of three supported OS kinds, exposed as flags.
 */
package com.jetbrains.toolbox.common.platform

import com.sun.jna.Platform

object OS {

  enum class Type { Windows, Linux, Mac }

  /**
   * Any other type throws IllegalStateException when the object first initializes.
   */
  val type = when (val osType = Platform.getOSType()) {
    Platform.WINDOWS -> Type.Windows
    Platform.LINUX -> Type.Linux
    Platform.MAC -> Type.Mac
    else -> { // unknown unsupported type
      error("Unknown OS type $osType")
    }
  }

  val isLinux = type == Type.Linux
  val isMac = type == Type.Mac
  val isWindows = type == Type.Windows
}
