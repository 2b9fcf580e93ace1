/*
 * Builds a row for picking an alert level. The chosen level lives in remembered state that starts
 * at INFO. That state, the select options, the scope and the dialog manager all go to a nested
 * component that draws the controls, so the nested component reads and writes a level owned here.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jetbrains.toolbox.manager.AlertLevel
import com.jetbrains.toolbox.manager.DialogManager
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.crystal.SelectItem
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

internal class KitchenSinkGatewayComponents1_3(
    private val uiCoroutineScope: CoroutineScope,
    private val dialogManager: DialogManager
) {
    @Composable
    fun RowScope.Content() {
        val level = remember { mutableStateOf(AlertLevel.INFO) }
        // One option per AlertLevel constant, labelled with its name and listed in declaration
        // order; the list is not remembered, so each recomposition builds it again.
        val selectItems = AlertLevel.entries.map { SelectItem(it.name, it) }
        HorizontalZebra(
                1.unit,
                verticalAlignment = Alignment.CenterVertically
            ) {
                with(KitchenSinkGatewayComponents1_3_1(selectItems, uiCoroutineScope, dialogManager, level)) { Content() }
            }
    }
}
