/*
 * Renders a row button that launches two coroutines in the UI scope: one shows the auto-cancel
 * dialog, and the other receives the first one's Job handle.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

@Composable
fun RowScope.AutoCancelDialogButton(uiCoroutineScope: CoroutineScope, dialogManager: DialogManager) {
    Button(
        "Show dialog and auto-cancel after 2 seconds",
        onClick = {
            val job = uiCoroutineScope.launch {
                showAutoCancelDialog(dialogManager)
            }
            // A second coroutine cancels the dialog job
            uiCoroutineScope.launch {
                cancelAfterDelay(job)
            }
        }
    )
}
