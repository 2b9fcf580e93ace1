/*
 * Shows each filtered action as a link labelled with its text.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Link

class EnvironmentStateInfoActions(private val filteredActions: Array<ActionModel>) {
    @Composable
	operator fun invoke(rowScope: RowScope) {
        filteredActions.forEach { action ->
            val onClick = remember(action) { EnvironmentStateInfoActionClick(action) }

            Link(action.text, onClick = onClick)
        }
    }
}
