/*
 * Saves each window's navigation stack into application state and rebuilds it later, keyed by the
 * window's name. store serializes screens to URLs with title DTOs, and restore deserializes them
 * back, so both rely on screenSerializer round-tripping.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle

class NavigationStackStorage(
    private val stateManager: ApplicationStateManager,
    private val screenSerializer: ScreenSerializer
) {
    fun store(id: WindowId, stack: List<ScreenWithTitle>) {
        // Screens that serialize to null are dropped, so a three-screen stack with one such screen
        // is stored as two.
        val newState = id.name to stack.mapNotNull {
            screenSerializer.serialize(it.screen)?.let { url ->
                ApplicationState.Screen(
                    url,
                    it.title.toDto(),
                    it.navigationTitle.toDto()
                )
            }
        }
        // Adding the pair to the map replaces any stack stored earlier under the same name.
        stateManager.updateState { copy(navigationStacks = navigationStacks + newState) }
    }

    /**
     * Returns null when nothing is stored for this name; entries whose URL no longer deserializes
     * are skipped.
     */
    fun restore(id: WindowId): List<ScreenWithTitle>? = stateManager.state.value.navigationStacks[id.name]?.mapNotNull {
        screenSerializer.deserialize(it.url)?.let { screen ->
            ScreenWithTitle(screen, it.title.toLocalizableString(), it.navigationTitle.toLocalizableString())
        }
    }
}
