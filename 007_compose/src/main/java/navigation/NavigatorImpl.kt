/*
 * Tracks the current screen as Compose state and keeps a stack of earlier screens for back(),
 * which falls back to Main when the stack is empty. navigate and back each build a
 * NavigationContext of old and new screen for onAfterNavigate. changeTab switches the main page
 * tab, but only while Main is shown.
 */
package navigation

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.settings.Storage
import com.jetbrains.toolbox.Tab
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.flow.MutableStateFlow

public class NavigatorImpl(
	initialScreen: Screen? = null,
	storageManager: StorageManager,
	private val onBeforeNavigate: () -> Unit = {},
	private val onAfterTabChange: (Tab) -> Unit = {},
	private val onAfterNavigate: (NavigationContext) -> Unit = {},
) : Navigator {

	// navigate pushes onto the end and back pops from the end, so the most recently left screen is
	// restored first.
	private val undoStack: MutableList<Screen> = ArrayList()

	override val current: MutableState<Screen> = mutableStateOf(initialScreen ?: Screen.Main)

	private val storage: MutableStateFlow<Storage> = storageManager.storage

	// The starting tab is read once from the stored settings at construction.
	override var mainPageTab: Tab by mutableStateOf(storage.value.selectedMainPageTab)
		private set

	override val previousScreen: Screen?
		get() {
			// This is the screen back() would return; null means back() would go to Main.
			return this.undoStack.lastOrNull<Screen>()
		}

	public override fun navigate(screen: Screen, generator: EventGenerator) {
		// A screen with the same id counts as already shown, so nothing is pushed and no callback
		// fires.
		if (current.value.id == screen.id) {
			return
		}
		// only screens that allow going back are remembered for back()
		if (current.value.canGoBack) {
			undoStack.add(current.value)
		}
		onBeforeNavigate.invoke()
		val value: Screen = this.current.value
		this.current.value = screen
		val context = NavigationContext(value, screen, generator)
		onAfterNavigate.invoke(context)
	}

	public override fun changeTab(tab: Tab?) {
		// On any other screen the call does nothing, not even the callbacks.
		if (current.value == Screen.Main) {
			onBeforeNavigate.invoke()
			// without an explicit tab, toggle between the two main page tabs
			val newTab = tab ?: when (mainPageTab) {
				Tab.Projects -> Tab.Tools
				Tab.Tools -> Tab.Projects
			}
			this.mainPageTab = newTab
			onAfterTabChange.invoke(newTab)
		}
	}

	public override fun back(generator: EventGenerator) {
		// There is no same-id check here, so back on Main with an empty stack still reports a
		// Main-to-Main navigation.
		val screen = (undoStack.removeLastOrNull() ?: Screen.Main)
		val value: Screen = this.current.value
		this.current.value = screen
		val context = NavigationContext(value, screen, generator)
		onAfterNavigate.invoke(context)
	}
}
