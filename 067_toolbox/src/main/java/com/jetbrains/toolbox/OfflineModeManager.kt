package com.jetbrains.toolbox

import kotlinx.coroutines.flow.StateFlow

/**
 * Offers a current flag for one-off checks and a StateFlow for observers.
 */
interface OfflineModeManager {
    /** Whether offline mode is currently enabled. */
    val isOfflineMode: Boolean
    /** Flow of offline mode state updates. */
    val state: StateFlow<OfflineModeData>
}
