package com.jetbrains.toolbox.gateway

/**
 * Each returned handle closes as a no-op, so callers can close it unconditionally.
 */
internal class DummyEnvironmentVisibilityManager() : EnvironmentVisibilityManager {
  override fun notifyVisibleStatus(devEnvironment: DevEnvironment): AutoCloseable = AutoCloseable {}
  override fun notifyVisibleContent(devEnvironment: DevEnvironment): AutoCloseable = AutoCloseable {}
  override fun notifyBackendConnection(devEnvironment: DevEnvironment): AutoCloseable = AutoCloseable {}
}
