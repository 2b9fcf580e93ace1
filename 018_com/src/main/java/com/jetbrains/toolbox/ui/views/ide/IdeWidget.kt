/*
 * Builds a Compose welcome widget with three parts: a header showing this machine's host name, an
 * update banner driven by the model's state, and a two-tab switch between a projects view and a
 * ports view. IdeWidget collects model.state, so the banner and the "Update now" link recompose
 * whenever that state changes. The selected tab index lives in remembered local state, and the tab
 * row's switch callback writes it back. IdeWidgetTabSwitch passes the same items and index to both
 * the tab row and the content area.
 */
package com.jetbrains.toolbox.ui.views.ide

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import com.jetbrains.toolbox.ui.components.DynamicInfoMessage
import com.jetbrains.toolbox.ui.components.layout.views.GatewayViewHeadless
import com.jetbrains.toolbox.platform.images.assets.vector.local
import com.jetbrains.toolbox.platform.images.assets.vector.wideWindow
import com.jetbrains.toolbox.viewmodel.WelcomeScreenModel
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
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun IdeWidget(model: WelcomeScreenModel) {

    GatewayViewHeadless() {
        VerticalZebra(spaceUnit = 1.unit) {
            Header()
            // Each new state emitted by model.state recomposes this block. That decides whether
            // the banner appears (when toolUpdate is non-null) and whether the link is enabled
            // (when canBeUpdated is true).
            val state by model.state.collectAsState()
            DynamicInfoMessage(state.toolUpdate != null) {
                Text("Update available")
                Spacer(Modifier.width(0.5.unit))
                // Keying remember on model keeps one bound callback object across recompositions,
                // so the link receives a new one only when the model instance changes.
                Link("Update now", enabled = state.canBeUpdated, onClick = remember(model) { model::updateNow })
            }

            // Starts on index 0, the "Projects" tab. Remember keeps the choice across
            // recompositions, but it resets to 0 if the widget leaves composition.
            var selectedIndex by remember { mutableStateOf(0) }

            IdeWidgetTabSwitch(
                items = listOf(
                    TabSwitchItemTitleImpl("Projects", closable = false, padding = PaddingValues(top = 1.unit)) {
                        ProjectActions(model)
                        Spacer(Modifier.height(1.unit))
                        // Projects content is the actions row, a one-unit gap, then the list, all
                        // reading from the same model.
                        ProjectsList(model)
                    },
                    TabSwitchItemTitleImpl("Ports", closable = false, padding = PaddingValues(top = 1.unit)) {
                        PortsList()
                    },
                ),
                selectedTabIndex = selectedIndex,
                onSwitch = { it, _ -> selectedIndex = it },
            )
        }
    }
}


@Composable
private fun Header() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(
            start = 2.unit, top = 1.5.unit,
            end = 2.unit, bottom = 1.unit,
        ),
        horizontalArrangement = Arrangement.spacedBy(1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EnvironmentTitle()

        // spacer to ensure the full window icon is at the end
        Spacer(modifier = Modifier.weight(1f))

        Icon(wideWindow, size = 20.dp)
    }
}

@Composable
private fun EnvironmentTitle() {
    Icon(local)

    // A CancellationException is rethrown so cancellation still propagates. Any other throwable
    // becomes null instead of breaking the header.
    @Suppress("TooGenericExceptionCaught")
    val hostName = try {
        java.net.InetAddress.getLocalHost()?.hostName
    } catch (c: CancellationException) {
        throw c
    } catch (t: Throwable) {
        // host name lookup failed: only the label below is shown
        null
    }

    if (hostName != null)
        Text(hostName)

    // This muted label is always shown, either after the host name or on its own.
    Text(
        text = "this computer",
        color = CrystalPalette.Grays.white53,
        fontSize = 13.sp,
        fontWeight = FontWeight.Light,
    )
}

@Composable
private fun IdeWidgetTabSwitch(items: List<TabSwitchItem>, selectedTabIndex: Int, onSwitch: (Int, EventGenerator) -> Unit) {
    TabSwitchLayout(
        tabRow = {
            Island(padding = PaddingValues(start = 2.5.unit, top = 0.25.unit, end = 2.5.unit, bottom = 0.75.unit)) {
                TabSwitchTabRow(
                    items,
                    selectedTabIndex,
                    onSwitch,
                    Modifier.fillMaxWidth(),
                    paddingBelowLabels = 0.unit,
                    paddingBetweenLabels = 3.25.unit,
                )
            }
        },
        tabContent = {
            TabSwitchTabContent(items, selectedTabIndex)
        }
    )
}
