/*
 * Flips the stored displayAvailableTools flag on each call, using MutableStateFlow.update's atomic
 * retry on the current value.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.settings.StorageManager
import kotlinx.coroutines.flow.update

class HideAvailableToolsUpdate(private val storageManager: StorageManager) {
  operator fun invoke() {
    storageManager.storage.update { it.copy(displayAvailableTools = !it.displayAvailableTools) }
  }
}
