/*
 * Sits between FileSystemWatcher.events and the manager's re-read handler, and reads both paths
 * from the manager on every event.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.common.io.FileSystemWatcher

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards only change events of the admin or user enterprise config file.
 */
internal class EnterpriseConfigChangeCollector<T>(
  private val downstream: FlowCollector<T>,
  private val configManager: EnterpriseConfigManagerImpl
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Every value must be a FileSystemWatcher.Event; anything else throws ClassCastException.
    val event = value as FileSystemWatcher.Event
    if ((
          event.file == configManager.adminConfigPath ||
              event.file == configManager.userConfigPath) && event.type == FileSystemWatcher.EventType.CHANGE) {
      downstream.emit(value)
    }
  }
}
