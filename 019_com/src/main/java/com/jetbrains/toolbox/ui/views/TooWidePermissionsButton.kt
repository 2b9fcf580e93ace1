/*
 * Renders a row button whose click launches a coroutine in uiCoroutineScope that asks
 * dialogManager to show the TooWidePermissions error.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.crystal.Button

@Composable
fun RowScope.TooWidePermissionsButton(uiCoroutineScope: CoroutineScope, dialogManager: DialogManager) {
    Button(
        "Show TooWidePermissions environment error",
        onClick = {
            uiCoroutineScope.launch {
                dialogManager.showTooWidePermissions()
            }
        }
    )
}
