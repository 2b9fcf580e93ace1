/*
 * Exposes a Storage value as a MutableStateFlow, so holders can both observe it and replace it.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.settings.Storage
import kotlinx.coroutines.flow.MutableStateFlow

interface StorageManager {
    val storage: MutableStateFlow<Storage>
}
