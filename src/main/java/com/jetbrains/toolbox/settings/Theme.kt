package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable

/** The colour theme: following the system's, or always light or dark. */
@Serializable
enum class Theme {
  System,
  Light,
  Dark,
}
