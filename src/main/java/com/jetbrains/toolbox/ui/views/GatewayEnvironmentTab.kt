package com.jetbrains.toolbox.ui.views

/**
 * The tabs of a remote environment's page, in the order they are shown.
 */
enum class GatewayEnvironmentTab {
  Tools,
  Projects,
  Settings,
}
