package com.jetbrains.toolbox.gateway

/**
 * Each notify call returns an AutoCloseable, so callers can scope it with use.
 */
interface EnvironmentVisibilityManager {
  fun notifyVisibleStatus(devEnvironment: DevEnvironment): AutoCloseable
  fun notifyVisibleContent(devEnvironment: DevEnvironment): AutoCloseable
  fun notifyBackendConnection(devEnvironment: DevEnvironment): AutoCloseable
}
