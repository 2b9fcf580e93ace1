/*
 * Renders a row button whose click launches a coroutine in uiCoroutineScope that shows the
 * HostKeyVerificationFailed dialog through dialogManager.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

@Composable
fun RowScope.HostKeyVerificationFailedButton(uiCoroutineScope: CoroutineScope, dialogManager: DialogManager) {
    Button(
        "Show HostKeyVerificationFailed",
        onClick = {
            uiCoroutineScope.launch {
                showHostKeyVerificationFailed(dialogManager)
            }
        }
    )
}
