/*
 * Shows a TabSwitch with five fixed tabs, none closable. Each tab's content is a label repeating
 * its title. Tabs 2 and 5 also pass extra labels "7" and "2", and tabs 3 and 5 pass enabled =
 * false. The selected index is remembered state starting at 0, and onTabSelected writes the
 * reported index back so the switch recomposes with that selection.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import com.jetbrains.toolbox.ui.components.TabSwitch

import org.jetbrains.crystal.Label
import org.jetbrains.crystal.TabSwitchItemTitleImpl

/**
 * The callback stores any index it receives and ignores its second argument. Whether disabled tabs
 * can report a selection is left to TabSwitch.
 */
internal val TabSwitchRowContent: @Composable RowScope.() -> Unit = {
    var selectedIndexState by remember { mutableStateOf(0) }

    TabSwitch(
        items = listOf(
            TabSwitchItemTitleImpl(
                "Tab 1",
                closable = false,
                content = {
                    Label(text = "Tab 1")
                }),
            TabSwitchItemTitleImpl(
                "Tab 2",
                label = "7",
                closable = false,
                content = {
                    Label(text = "Tab 2")
                }),
            TabSwitchItemTitleImpl(
                "Tab 3",
                closable = false,
                enabled = false,
                content = {
                    Label(text = "Tab 3")
                }),
            TabSwitchItemTitleImpl(
                "Tab 4",
                closable = false,
                content = {
                    Label(text = "Tab 4")
                }),
            TabSwitchItemTitleImpl(
                "Tab 5",
                label = "2",
                closable = false,
                enabled = false,
                content = {
                    Label(text = "Tab 5")
                }),
        ),
        selectedIndex = selectedIndexState,
        onTabSelected = { i, _ ->
            selectedIndexState = i
        }
    )
}
