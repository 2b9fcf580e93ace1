/*
 * Shows each filtered action as a text link whose click goes to a handler made from that action.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Link

class EnvironmentStateInfoHorizontalActions(private val filteredActions: Array<ActionModel>) {

    @Composable
	operator fun invoke(rowScope: RowScope) {
        filteredActions.forEach { action ->
            val onClick = remember(action) { EnvironmentStateInfoHorizontalActionClick(action) }
            Link(action.text, onClick = onClick)
        }
    }
}
