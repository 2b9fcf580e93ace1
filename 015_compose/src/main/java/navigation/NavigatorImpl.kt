/*
 * Tracks the shown screen and the selected main page tab as Compose state, plus a stack of screens
 * to return to. navigate pushes the current screen only if it allows going back, then reports the
 * old and new screens to onAfterNavigate. back pops that stack. Tab changes apply only while Main
 * is shown.
 */
package navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jetbrains.toolbox.Tab
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator

/**
 * Holds the current [Screen], the selected main page tab and an undo stack of previously visited [Screen]s
 */
class NavigatorImpl(
  initialScreen: Screen? = null,
  storageManager: StorageManager,
  private val onBeforeNavigate: () -> Unit = {},
  private val onAfterTabChange: (tab: Tab) -> Unit = {},
  private val onAfterNavigate: (context: NavigationContext) -> Unit = {},
) : Navigator {
  private val undoStack: MutableList<Screen> = ArrayList()

  override val current: MutableState<Screen> = mutableStateOf(initialScreen ?: Screen.Main)

  private val mainPageTabState: MutableState<Tab> = mutableStateOf(storageManager.storage.selectedMainPageTab)
  override val mainPageTab get() = mainPageTabState.value
  private fun setMainPageTab(value: Tab) {
    mainPageTabState.value = value
  }

  override val previousScreen get() = undoStack.lastOrNull()

  override fun navigate(screen: Screen, generator: EventGenerator) {
    // Screens are compared by id, so this is a no-op with no callbacks.
    if (current.value.id == screen.id) return
    // Screens whose canGoBack is false are never pushed, so back skips past them.
    if (current.value.canGoBack) {
      undoStack.add(current.value)
    }
    onBeforeNavigate()
    val prevScreen = current.value
    current.value = screen
    onAfterNavigate(NavigationContext(prevScreen, screen, generator))
  }

  override fun changeTab(tab: Tab?) {
    if (current.value == Screen.Main) {
      onBeforeNavigate()
      // A null tab toggles the current one: Projects becomes Tools, Tools becomes Projects.
      setMainPageTab(tab ?: when(mainPageTab) {
        Tab.Projects -> Tab.Tools
        Tab.Tools -> Tab.Projects
      })
      onAfterTabChange(mainPageTab)
    }
  }

  override fun back(generator: EventGenerator) {
    val prevScreen = current.value
    // An empty stack falls back to Main, so onAfterNavigate still fires even when Main is already
    // shown.
    val screen = undoStack.removeLastOrNull() ?: Screen.Main
    current.value = screen
    onAfterNavigate(NavigationContext(prevScreen, screen, generator))
  }
}
