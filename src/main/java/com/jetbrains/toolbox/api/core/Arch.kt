package com.jetbrains.toolbox.api.core

/**
 * A processor architecture of a machine that tools are deployed to.
 */
enum class Arch {
  X64,

  ARM64,
}
