/*
 * Lays out the environment tab switcher. From the map of tabs it derives the list of tab titles
 * and the index of the selected tab. It then gives TabSwitchLayout two remembered lambdas: one for
 * the tab strip, and one that draws a one-unit spacer followed by the selected tab's content
 * clipped to the island shape. Both lambdas get the same items list and index from one pass, so
 * within a composition the strip and the content agree on which tab is selected.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import org.jetbrains.crystal.TabSwitchItemTitleImpl
import org.jetbrains.crystal.TabSwitchLayout
import org.jetbrains.crystal.TabSwitchTabContent
import org.jetbrains.crystal.decorations.HighlightTarget
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.IslandShape as islandShape

/**
 * selectedTab is a mutable state that is also handed to TabSwitchLayoutTabsLambda, together with
 * the full tabs map and the highlight state.
 */
internal class TabSwitchLayoutLambda(
    private val tabs: Map<GatewayEnvironmentTab, TabSwitchItemTitleImpl>,
    private val selectedTab: MutableState<GatewayEnvironmentTab>,
    private val highlightedElement: MutableState<HighlightTarget>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        sourceInformation(composer, "C309@13755L585,324@14351L155,308@13719L787:GatewayEnvironmentView.kt#ikvrdg")
        if (composer.shouldExecute((changed and 0x3) != 2, changed and 0x1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                        -885810122, changed, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:303)"
                )
            }
            // Titles are listed in the map's iteration order, the same order keys.indexOf walks
            // below, so a key's index is the position of its title in items.
            val items = this.tabs.values.toList()
            // Falls back to the first tab when the selected one is not among the tabs
            val selectedTabIndex = if (this.tabs.containsKey(selectedTab.value)) {
                // With keys A, B and C and C selected, indexOf returns 2 and items[2] is C's
                // title. An empty map fails the containsKey check and gives index 0.
                this.tabs.keys.indexOf(selectedTab.value)
            } else {
                0
            }

            TabSwitchLayout(
                    null,
                    rememberComposableLambda(999941301, true, TabSwitchLayoutTabsLambda(items, selectedTabIndex, selectedTab, tabs, highlightedElement), composer, 54),
                    rememberComposableLambda(-1320593924, true, { innerComposer: Composer, innerChanged: Int ->
                        sourceInformation(innerComposer, "C325@14363L31,326@14405L91:GatewayEnvironmentView.kt#ikvrdg")
                        if (innerComposer.shouldExecute((innerChanged and 0x3) != 2, innerChanged and 0x1)) {
                            if (isTraceInProgress()) {
                                traceEventStart(
                                        -1320593924, innerChanged, -1, "com.jetbrains.toolbox.ui.views.GatewayEnvironmentView.<anonymous>.<anonymous>.<anonymous>.<anonymous> (GatewayEnvironmentView.kt:325)"
                                )
                            }
                            // The spacer is emitted ahead of TabSwitchTabContent inside the same
                            // content lambda, so the two are always composed together.
                            Spacer(Modifier.height(1.unit), innerComposer, 0)
                            // The content receives the same items list and selectedTabIndex as the
                            // tab strip lambda, so both use the position worked out above.
                            TabSwitchTabContent(
                                    items, selectedTabIndex, Modifier.clip(islandShape), innerComposer, 0, 0
                            )
                            if (isTraceInProgress()) {
                                traceEventEnd()
                            }
                        } else {
                            innerComposer.skipToGroupEnd()
                        }
                    }, composer, 54),
                    composer, 432, 0x1
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
