/*
 * Turns navigation stacks into ApplicationState entries and back, keyed by the navigator id's
 * name. ScreenSerializer converts each screen to and from a url, and titles go through their dto
 * forms.
 */
package com.jetbrains.toolbox.ui.navigation.route

import com.jetbrains.toolbox.i18n.dto.toDto
import com.jetbrains.toolbox.i18n.dto.toLocalizableString
import com.jetbrains.toolbox.settings.ApplicationState
import com.jetbrains.toolbox.settings.ApplicationStateManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.ScreenWithTitle

class NavigationStackStorage(private val stateManager: ApplicationStateManager, private val screenSerializer: ScreenSerializer) {

    /**
     * Store the navigation stack under the [id].
     */
    fun store(id: Navigator.ID, stack: List<ScreenWithTitle>) {
        // A screen the serializer cannot turn into a url is dropped without notice, so the saved
        // stack can be shorter than the one given.
        val scrs = stack.mapNotNull { screen ->
            val url = screenSerializer.serialize(screen.screen)
            url?.let { ApplicationState.Screen(it, screen.title.toDto()) }
        }
        // Adding this pair to the map replaces any earlier stack saved under the same name.
        val newState = id.name to scrs
        stateManager.updateState { current ->
            current.copy(
                navigationStacks = current.navigationStacks + newState
            )
        }
    }

    /**
     * Restore a persisted navigation stack for the given [id].
     */
    fun restore(id: Navigator.ID): List<ScreenWithTitle>? {
        // Returns null when nothing is stored for this id. Entries whose url no longer
        // deserializes are skipped, so the result may be an empty list.
        val stack = stateManager.state.value.navigationStacks[id.name]
        return stack?.mapNotNull { screen ->
            val url = screenSerializer.deserialize(screen.url)
            url?.let { ScreenWithTitle(it, screen.title.toLocalizableString()) }
        }
    }

}
