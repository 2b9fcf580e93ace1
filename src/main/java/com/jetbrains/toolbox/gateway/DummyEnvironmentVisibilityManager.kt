/*
 * Implements EnvironmentVisibilityManager so that every notification is accepted and does nothing.
 */
package com.jetbrains.toolbox.gateway

internal class DummyEnvironmentVisibilityManager() : EnvironmentVisibilityManager {
  /**
   * Each notify method returns an AutoCloseable whose close is empty, so callers can close it at
   * any time with no effect.
   */
  override fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable = AutoCloseable {}
  override fun notifyVisibleContent(devEnvironmentId: DevEnvironmentId): AutoCloseable = AutoCloseable {}
  override fun notifyBackendConnection(devEnvironmentId: DevEnvironmentId): AutoCloseable = AutoCloseable {}
  override fun notifyEnvironmentOpened(devEnvironmentId: DevEnvironmentId?) {}
}
