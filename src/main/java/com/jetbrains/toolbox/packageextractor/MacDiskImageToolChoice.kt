package com.jetbrains.toolbox.packageextractor

/**
 * Which macOS disk-image CLI to use. `Auto` follows the OS (`diskutil image attach` from macOS 26,
 * `hdiutil` before); the other values force one tool and back the `TOOLBOX_MAC_DISK_IMAGE_TOOL` switch.
 */
enum class MacDiskImageToolChoice {
  /**
   * Auto applies when the switch is unset, blank or unrecognized.
   */
  Auto, Diskutil, Hdiutil
}
