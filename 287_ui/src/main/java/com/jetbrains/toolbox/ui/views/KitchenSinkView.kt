package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jetbrains.toolbox.ToolViewManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.ui.common.UiRenderer
import com.jetbrains.toolbox.ui.components.BasicTabSwitch
import com.jetbrains.toolbox.ui.components.layout.views.View
import com.jetbrains.toolbox.ui.LocalEntityRendererHelper
import com.jetbrains.toolbox.ui.LocalSnackbarManager
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.rhizome.KitchenSinkTabEntity
import com.jetbrains.toolbox.ui.services.TrayIconManager
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/**
 * UI kitchen sink - a set of tabs showing the components we use. Besides the built-in tabs,
 * every [KitchenSinkTabEntity] found in Rhizome is rendered as an additional tab.
 */
class KitchenSinkView(
    private val snackbarManager: SnackbarManager,
    private val toolViewManager: ToolViewManager,
    private val trayIconManager: TrayIconManager,
) : UiRenderer<Screen.KitchenSink> {
    @Composable
    override fun render(data: Screen.KitchenSink) {
        // Makes snackbarManager available through LocalSnackbarManager to every tab rendered
        // below, including Rhizome-provided content.
        CompositionLocalProvider(
            LocalSnackbarManager provides snackbarManager
        ) {
            View(data) { view ->
                val viewmodel = toolViewManager.kitchenSink()

                // Survives recomposition and starts at 0, so the first built-in tab ("Toolbox
                // App") is shown first; the value indexes the combined list built below, not the
                // built-in list alone.
                var selectedTabIndex by remember { mutableStateOf(0) }

                // Not wrapped in remember, so the entity list is read again on every recomposition
                // of this block, and the Rhizome tab set can change between frames.
                val tabsFromRhizome = KitchenSinkTabEntity.all()

                // Eight built-in tabs, all non-closable with zero padding, each filling the
                // section with its sample content; their positions 0 to 7 fix where Rhizome tabs
                // start.
                val toolboxActions = listOf(
                    TabSwitchItemTitleImpl("Toolbox App", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            ToolboxAppComponents(viewmodel, trayIconManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Cards", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            ToolUiSamples()
                        }
                    },
                    TabSwitchItemTitleImpl("Gateway", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            GatewayComponents(viewmodel.dialogManager)
                        }
                    },
                    TabSwitchItemTitleImpl("Station", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            StationComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("IDE Services", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            IdeServicesComponents(viewmodel)
                        }
                    },
                    TabSwitchItemTitleImpl("Utils", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            UtilsComponent()
                        }
                    },
                    TabSwitchItemTitleImpl("Icons", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            Icons()
                        }
                    },
                    TabSwitchItemTitleImpl("Daemon", isClosable = false, paddingValues = PaddingValues()) {
                        view.section.fill {
                            DaemonServicesComponents()
                        }
                    },
                )

                // Each entity becomes one non-closable tab titled with its name; with the eight
                // built-in tabs ahead of it, the first entity ends up at index 8.
                val rhizomeActions = tabsFromRhizome.map {
                    TabSwitchItemTitleImpl(it.name, isClosable = false, paddingValues = PaddingValues()) {
                        // Binding the type lets the Basic branch read its paddingValues through a
                        // smart cast; Fill carries no padding of its own.
                        when (val type = it.type) {
                            KitchenSinkTabEntity.Type.Fill -> {
                                view.section.fill {
                                    // The content is drawn through the helper taken from
                                    // LocalEntityRendererHelper, so a provider for it must exist
                                    // above this composable, unlike LocalSnackbarManager, which is
                                    // provided in this method.
                                    LocalEntityRendererHelper.current.renderDynamic(it.content)
                                }
                            }
                            is KitchenSinkTabEntity.Type.Basic -> {
                                view.section.basic(type.paddingValues) {
                                    LocalEntityRendererHelper.current.renderDynamic(it.content)
                                }
                            }
                        }
                    }
                }

                // Built-in tabs come first so their indices stay the same no matter how many
                // Rhizome tabs exist; Rhizome tabs are appended in the order all() returns them.
                val tabSwitchActions = toolboxActions + rhizomeActions

                // Remembered so the same callback instance is passed on every recomposition; it
                // stores the identifier as the selected index, which is only correct if the
                // identifier is a position in tabSwitchActions, and it ignores the EventGenerator.
                val onTabSelected = remember {
                    { identifier: Int, _: EventGenerator ->
                        selectedTabIndex = identifier
                    }
                }

                // Writing selectedTabIndex from the callback triggers recomposition, which passes
                // the new index back here to select that tab.
                BasicTabSwitch(tabSwitchActions, selectedTabIndex, onTabSelected)
            }
        }
    }
}
