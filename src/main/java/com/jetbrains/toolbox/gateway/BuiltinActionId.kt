package com.jetbrains.toolbox.gateway

/**
 * Marks the environment actions that every environment has, so they can be found among the
 * provider's actions.
 */
enum class BuiltinActionId {
  CONNECT,
  DISCONNECT,
  RECONNECT,
}
