/*
 * Handles a click on the What's New header entry as a plain no-argument function. It logs an open
 * event for the current version, navigates to the what's-new screen for the given update info, and
 * writes the shown-version text into Compose state so that readers of that state recompose.
 */
package views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import com.jetbrains.toolbox.ui.navigation.Screen

internal class WhatsNewClick(
    private val statisticsManager: StatisticsManager,
    private val selfUpdates: UpdateInfo,
    private val navigator: Navigator,
    private val lastShownVersion: MutableState<String>,
    private val storageManager: StorageManager,
) : () -> Unit {

    override fun invoke() {
        statisticsManager.whatsNew(
            EventAction.Open, EventGenerator.Mouse, selfUpdates.current, EventSource.Header
        )
        navigator.navigate(Screen.WhatsNewInCurrentApp(selfUpdates))
        lastShownVersion.value = shownVersionText
        // Because invoke is not suspending, the storage update is launched in GlobalScope and the
        // click returns before it finishes.
        GlobalScope.launch {
            storageManager.update(StorageUpdateBlock)
        }
    }

    companion object {
        private val shownVersionText = ""
    }
}
