package com.jetbrains.toolbox.settings

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonNames

/**
 * How connections go out: directly, through a given HTTP or SOCKS proxy, through the system's
 * proxy, or through a proxy auto-configuration. The upper-case names are the same entries under the
 * names older callers and older settings files use.
 */
@Serializable
enum class ProxyType {
  @JsonNames("DISABLED") Disabled,
  HTTP,
  SOCKS,
  @JsonNames("SYSTEM") System,
  @JsonNames("AUTOMATIC") Automatic;

  companion object {
    val DISABLED: ProxyType get() = Disabled
    val SYSTEM: ProxyType get() = System
    val AUTOMATIC: ProxyType get() = Automatic
  }
}
