/*
 * Saves and restores each window's navigation stack in the application state, keyed by the window
 * id's name. store turns each screen into a URL with the serializer and writes the list into the
 * navigationStacks map. restore reads that map back and rebuilds screens with their titles.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.desktop.window.WindowId
import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle

class NavigationStackStorage(
    private val stateManager: ApplicationStateManager,
    private val screenSerializer: ScreenSerializer
) {
    fun store(id: WindowId, stack: List<ScreenWithTitle>) {
        // A screen the serializer returns null for is dropped, so the stored stack can be shorter
        // than the given one.
        val newState = id.name to stack.mapNotNull {
            val url = screenSerializer.serialize(it.screen)
            if (url == null) null else
                ApplicationState.Screen(
                    url = url,
                    title = it.title.toDto()
                )
        }

        // Adding the pair replaces any stack already stored under this window name and keeps other
        // windows' stacks.
        stateManager.updateState {
            it.copy(
                navigationStacks = it.navigationStacks + newState
            )
        }
    }

    fun restore(id: WindowId): List<ScreenWithTitle>? {
        val stack = stateManager.state.value.navigationStacks[id.name]
        // The result is null when nothing was stored for this window, and entries whose URL no
        // longer deserializes are skipped.
        val res = stack?.mapNotNull {
            val screen: Screen? = screenSerializer.deserialize(it.url)
            screen?.let { _ ->
                ScreenWithTitle(
                    screen = screen,
                    title = it.title.toLocalizableString()
                )
            }
        }
        return res
    }
}
