package com.jetbrains.toolbox.gateway

/**
 * Each notify call returns an AutoCloseable, so callers can scope it with use.
 */
interface EnvironmentVisibilityManager {
  fun notifyVisibleStatus(devEnvironmentId: DevEnvironmentId): AutoCloseable
  fun notifyVisibleContent(devEnvironmentId: DevEnvironmentId): AutoCloseable
  fun notifyBackendConnection(devEnvironmentId: DevEnvironmentId): AutoCloseable

  /** The environment whose page the main window shows now, or null when it shows none. */
  fun notifyEnvironmentOpened(devEnvironmentId: DevEnvironmentId?)
}
