/*
 * Draws a level selector and a button that opens a compact alert dialog. Both use the caller's
 * level state: the selector writes the picked level into it. The button starts a coroutine on the
 * UI scope, which builds the dialog from that same state object and passes it to the dialog
 * manager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Select
import org.jetbrains.crystal.SelectItem

internal class KitchenSinkGatewayComponents1_3_1(
    private val selectItems: List<SelectItem<AlertLevel>>,
    private val uiCoroutineScope: CoroutineScope,
    private val dialogManager: DialogManager,
    private val levelState: MutableState<AlertLevel>
) {
    @Composable
    fun RowScope.Content() {
        val level by levelState
        // Remembered without keys, so the lambda keeps writing to the levelState captured at first
        // composition.
        Select(selectItems, level, onSelect = remember { { levelState.value = it } })
        Button("Show Alert dialog",
            onClick = remember(uiCoroutineScope, dialogManager) {{
                uiCoroutineScope.launch {
                    // The dialog is given the state object itself rather than the current level
                    // value.
                    val alertDialog = KitchenSinkGatewayComponents1_3_1_2_1_1(dialogManager, levelState)
                    dialogManager.showCompactDialog(alertDialog)
                }
            } }
        )
    }
}
