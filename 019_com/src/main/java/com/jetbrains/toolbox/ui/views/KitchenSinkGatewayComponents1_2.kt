/*
 * Lays out a row with 1 unit of spacing and vertically centred children, holding one nested
 * component that receives the scope, the dialog manager and a nullable string state created here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal class KitchenSinkGatewayComponents1_2(
    private val uiCoroutineScope: CoroutineScope,
    private val dialogManager: DialogManager
) {
    @Composable
    fun RowScope.Content() {
        // Remembered so the value survives recomposition; it starts as null, and the same state
        // object is handed to the nested component.
        val dialogResult = remember { mutableStateOf<String?>(null) }
        HorizontalZebra(
                1.unit,
                verticalAlignment = Alignment.CenterVertically
            ) {
                with(KitchenSinkGatewayComponents1_2_1(uiCoroutineScope, dialogManager, dialogResult)) { Content() }
            }
    }
}
