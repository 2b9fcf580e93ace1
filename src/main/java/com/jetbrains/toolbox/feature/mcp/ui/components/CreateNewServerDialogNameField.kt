/*
 * Returns a RowScope lambda holding a name input with a translated placeholder. It shows the
 * caller's TextFieldValue state and replaces it on each edit, so cursor and selection are kept
 * along with the text. requiredWidth holds the input at 356 dp whatever width the row allows.
 */
package com.jetbrains.toolbox.feature.mcp.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.jetbrains.toolbox.i18n.gettext.I18n

import org.jetbrains.crystal.Input

@Composable
internal fun CreateNewServerDialogNameField(
    i18n: I18n,
    tfvDelegate: MutableState<TextFieldValue>,
): @Composable RowScope.() -> Unit = {
    Input(
        value = tfvDelegate.value,
        modifier = Modifier.requiredWidth(356.dp),
        onValueChange = { newTextFieldValue ->
            tfvDelegate.value = newTextFieldValue
        },
        placeholder = i18n.tr("Name"),
    )
}
