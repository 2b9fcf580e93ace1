/*
 * Draws a gift icon button labelled with the given text. One click logs a What's New open event
 * against the current self-update version, then navigates to the What's New screen for the
 * injected feed item. Outside snapshot builds, the click also stores the running build version in
 * persisted storage.
 */
package views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.UpdateInfo
import com.jetbrains.toolbox.analytics.EventAction
import org.jetbrains.crystal.EventGenerator
import com.jetbrains.toolbox.analytics.EventSource
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import jewel.IconButton
import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Gift as gift
import kotlinx.coroutines.flow.update
import com.jetbrains.toolbox.ui.navigation.Screen

internal class GiftButtonContent(
    private val content: String,
    private val statisticsManager: StatisticsManager,
    private val selfUpdates: UpdateInfo,
    private val navigator: Navigator,
    private val currentFeedItem: RemoteFeedItem,
    private val storageManager: StorageManager
) {
    @Composable
    operator fun invoke() {
        IconButton(
            Icon.gift,
            2.25.unit,
            3.unit,
            content,
            {
                // The event is recorded before navigating and is tagged as a mouse action from the
                // header.
                statisticsManager.whatsNew(
                    EventAction.Open,
                    EventGenerator.Mouse,
                    selfUpdates.current,
                    EventSource.Header
                )
                navigator.navigate(Screen.WhatsNewInCurrentApp(currentFeedItem))
                // Snapshot builds never record the version whose news was seen
                if (!Build.isSNAPSHOT()) {
                    // Because `update` works on the storage state flow, it retries the copy if
                    // another writer changes the state meanwhile, and it replaces only the version
                    // field.
                    storageManager.storage.update {
                        it.copy(version = Build.version)
                    }
                }
            }
        )
    }
}
