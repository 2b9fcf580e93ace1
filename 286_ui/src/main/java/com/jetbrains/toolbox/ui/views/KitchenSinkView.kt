/*
 * Renders a showcase screen whose tabs each display a group of sample UI components. It builds a
 * list of fixed tabs, appends one tab per KitchenSinkTabEntity, and hands that list to
 * BasicTabSwitch together with a remembered selection index. The callback that BasicTabSwitch
 * invokes writes the new index back into that state, which recomposes the switch with the chosen
 * tab. The snackbar manager is exposed to every tab through a composition local.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.ToolboxAppViewManager
import com.jetbrains.toolbox.interop.TerminalLauncher
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.rememberComputationScope
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl

class KitchenSinkView(
    private val snackbarManager: SnackbarManager,
    private val toolViewManager: ToolViewManager,
    private val trayIconManager: TrayIconManager,
    private val terminalLauncher: TerminalLauncher,
    private val toolboxAppViewManager: ToolboxAppViewManager
) : UiRenderer<Screen.KitchenSink> {

    @Composable
    override fun render(data: Screen.KitchenSink) {
        // Providing the manager around the whole View means any component inside any tab that
        // reads LocalSnackbarManager gets this injected instance.
        CompositionLocalProvider(LocalSnackbarManager.provides(snackbarManager)) {
            View(data) {
                val viewmodel = toolViewManager.kitchenSink()
                val computationScope = rememberComputationScope()
                // Remembered without keys, so the view model is created once per composition of
                // this block and keeps the first computationScope it was given.
                val terminalSettingsVM =
                    remember { toolboxAppViewManager.terminalSettingsViewModel(computationScope) }

                // Starts at 0, so the first fixed tab is selected when the screen opens; the value
                // survives recomposition but not leaving the composition.
                var selectionIndex by remember { mutableStateOf(0) }

                // Entity tabs are appended after the nine fixed tabs, so with two entities the
                // first entity tab has index 9 and the second has index 10.
                val tabsFromRhizome = KitchenSinkTabEntity.all()

                val tabs = listOf(
                    TabSwitchItemTitleImpl("Toolbox App", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { ToolboxAppComponents(viewmodel, trayIconManager) }
                    },
                    TabSwitchItemTitleImpl("Cards", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { appComponents() }
                    },
                    TabSwitchItemTitleImpl("Gateway", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { GatewayComponents(viewmodel.dialogManager) }
                    },
                    TabSwitchItemTitleImpl("Station", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { StationComponents(viewmodel) }
                    },
                    TabSwitchItemTitleImpl("IDE Services", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { IdeServicesComponents(viewmodel) }
                    },
                    TabSwitchItemTitleImpl("Terminal", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { TerminalKitchenSink(terminalLauncher, terminalSettingsVM) }
                    },
                    TabSwitchItemTitleImpl("Utils", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { utilsComponents() }
                    },
                    TabSwitchItemTitleImpl("Icons", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { iconsComponents() }
                    },
                    TabSwitchItemTitleImpl("Daemon", scrollable = false, contentPadding = PaddingValues()) {
                        section.fill { RhizomeDispatcherView(null) }
                    },
                ) + tabsFromRhizome.map {
                    // Extra tabs contributed as Rhizome entities, rendered dynamically
                    TabSwitchItemTitleImpl(it.name, scrollable = false, contentPadding = PaddingValues()) {
                        // Fill tabs use the fill section layout, while Basic tabs use the basic
                        // layout with the padding carried by that entity's type.
                        when (val type = it.type) {
                            KitchenSinkTabEntity.Type.Fill -> section.fill {
                                // The renderer helper is read from the composition local at the
                                // point where this tab's content composes, then asked to render
                                // the entity's content.
                                LocalEntityRendererHelper.current.renderDynamic(it.content)
                            }
                            is KitchenSinkTabEntity.Type.Basic -> section.basic(type.paddingValues) {
                                LocalEntityRendererHelper.current.renderDynamic(it.content)
                            }
                        }
                    }
                }

                // The callback is remembered so the same lambda instance is passed on every
                // recomposition; it ignores the EventGenerator and only stores the clicked index.
                BasicTabSwitch(
                    tabs, selectionIndex,
                    remember { { index: Int, _: EventGenerator -> selectionIndex = index } }
                )
            }
        }
    }
}
