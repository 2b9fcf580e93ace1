/*
 * Builds the welcome-screen IDE widget: a header naming the local machine, an update banner, and a
 * two-tab switcher. IdeWidget collects the model's state flow into Compose state, so the banner
 * and the project list recompose whenever the model emits. The selected tab index is local
 * remembered state. It is passed down to IdeWidgetTabSwitch and written back through its onSwitch
 * callback, so a tab click recomposes the widget with the new selection.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.components.DynamicInfoMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
import java.net.InetAddress
import java.util.concurrent.CancellationException
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.Island
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.TabSwitchTabRow
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.layout.SpacedRow
import org.jetbrains.crystal.layout.VSpacer
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun IdeWidget(model: WelcomeScreenModel) {
    GatewayViewHeadless {
        SpacedColumn(unit(1)) {
            Header()
            // The state can be null, so every read below goes through a safe call.
            val state by model.state.collectAsState()
            // The condition is false both when the state is null and when it has no toolUpdate.
            DynamicInfoMessage(state?.toolUpdate != null) {
                SpacedRow(unit(0.5)) {
                    Text("Update available")
                    // With no state yet, canBeUpdated falls back to false, so the link is disabled
                    // rather than calling model.update.
                    Link("Update now", enabled = state?.canBeUpdated ?: false, action = model::update)
                }
            }
            // Remembered so the chosen tab survives recomposition; index 0 selects the Projects
            // tab.
            var selectedIndex by remember { mutableStateOf(0) }
            val tabs: List<TabSwitchItem> = listOf(
                TabSwitchItemTitleImpl(name = "Projects", contentPadding = PaddingValues(top = unit(1))) {
                    ProjectActions(model)
                    VSpacer(unit(1))
                    // The list is drawn only once a non-null state has arrived; until then the tab
                    // shows just the actions and spacer.
                    state?.let { ProjectsList(model, it) }
                },
                TabSwitchItemTitleImpl(name = "Ports", contentPadding = PaddingValues(top = unit(1))) { }
            )
            // The EventGenerator is ignored; storing the index is enough to switch both the tab
            // row and the content.
            IdeWidgetTabSwitch(tabs, selectedIndex) { index, _ ->
                selectedIndex = index
            }
        }
    }
}

@Composable
private fun Header() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = unit(2), top = unit(1.5), end = unit(2), bottom = unit(1)),
        horizontalArrangement = Arrangement.spacedBy(unit(1)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EnvironmentTitle()
        // A weighted spacer takes all leftover width, pushing the window icon to the far end of
        // the row.
        Spacer(Modifier.weight(1f))
        Icon(GenericImageKeys.WideWindow, size = 20.dp)
    }
}

@Composable
private fun EnvironmentTitle() {
    Icon(GenericImageKeys.Local)
    // Cancellation is propagated; any other failure just hides the host name
    val hostName = try {
        Result.success(InetAddress.getLocalHost().hostName)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Result.failure(t)
    }
    hostName.onSuccess { Text(it) }
    Text("this computer", color = CrystalPalette.Grays.white53, fontSize = 13.sp, fontWeight = FontWeight.Light)
}

/**
 * The header row and the body both read the same items and selectedTabIndex, so the highlighted
 * tab and the shown content stay in step as long as the index is within items.
 */
@Composable
private fun IdeWidgetTabSwitch(
    items: List<TabSwitchItem>,
    selectedTabIndex: Int,
    onSwitch: (Int, EventGenerator) -> Unit
) {
    TabSwitchLayout(
        header = {
            Island(padding = PaddingValues(start = unit(2.5), top = unit(0.25), end = unit(2.5), bottom = unit(0.75))) {
                TabSwitchTabRow(
                    items,
                    selectedTabIndex,
                    onSwitch,
                    modifier = Modifier.fillMaxWidth(),
                    itemSpacing = unit(0),
                    height = unit(3.25)
                )
            }
        },
        body = {
            TabSwitchTabContent(items, selectedTabIndex)
        }
    )
}
