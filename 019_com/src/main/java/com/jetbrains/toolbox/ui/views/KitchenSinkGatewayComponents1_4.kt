/*
 * Shows one button. Each click launches a coroutine on the UI scope that builds a fresh
 * error-description dialog and shows it as a compact dialog through the dialog manager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

internal class KitchenSinkGatewayComponents1_4(
    private val uiCoroutineScope: CoroutineScope,
    private val dialogManager: DialogManager
) {
    @Composable
    fun RowScope.Content() {
        Button("Show ErrorDescriptionDialog",
            onClick = remember(uiCoroutineScope, dialogManager) {{
                // The work runs on the given scope, so the click returns at once and the show call
                // is cancelled if that scope is cancelled.
                uiCoroutineScope.launch {
                    val errorDialog = KitchenSinkGatewayComponents1_4_1_1_1(dialogManager)
                    dialogManager.showCompactDialog(errorDialog)
                }
            } }
        )
    }
}
