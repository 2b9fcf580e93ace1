/*
 * Declares the navigation contract: an observable current screen, the main page tab, the previous
 * screen, and operations to navigate, go back or switch tabs.
 */
package compose.navigation

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.Tab
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.ui.navigation.Screen

interface Navigator {
    val current: MutableState<Screen>
    val mainPageTab: Tab
    val previousScreen: Screen?
    fun navigate(screen: Screen, generator: EventGenerator = EventGenerator.Mouse)
    fun back(generator: EventGenerator = EventGenerator.Mouse)
    fun changeTab(tab: Tab? = null)
}
