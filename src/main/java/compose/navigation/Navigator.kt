/*
 * Declares screen navigation: the current screen held in Compose state, tab switching, and moving
 * forward or back.
 */
package compose.navigation

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.Tab
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.EventGenerator.Mouse

import com.jetbrains.toolbox.ui.navigation.Screen

interface Navigator {
    val mainPageTab: Tab

    val previousScreen: Screen?

    val current: MutableState<Screen>

    fun changeTab(tab: Tab? = null)

    /**
     * Navigation calls use Mouse as their generator by default.
     */
    fun navigate(screen: Screen, generator: EventGenerator = Mouse)

    fun back(generator: EventGenerator = Mouse)
}
