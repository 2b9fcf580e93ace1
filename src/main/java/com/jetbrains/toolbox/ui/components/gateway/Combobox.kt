/*
 * Builds a text input with a trailing arrow that opens a menu of three kinds of entries. Choosing
 * a Value passes its text to onValueChange with the cursor at the end. Choosing an Action runs its
 * callback. Group entries are shown disabled and do nothing. Typing and menu choices both reach
 * the caller through the same onValueChange, so the caller holds the single text state.
 */
package com.jetbrains.toolbox.ui.components.gateway

import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Input
import org.jetbrains.crystal.Menu
import org.jetbrains.crystal.MenuItem

sealed interface ComboboxItem {
    val text: String

    data class Value(override val text: String, val group: Group?, val onDelete: (() -> Unit)?) : ComboboxItem
    data class Group(override val text: String, val action: ActionModel?) : ComboboxItem
    data class Action(override val text: String, val onClick: () -> Unit) : ComboboxItem
}

/** A text input with a dropdown of [values]: a value replaces the text, an action runs. */
@Composable
fun Combobox(
    value: TextFieldValue,
    values: List<ComboboxItem>,
    modifier: Modifier = Modifier,
    label: String? = null,
    isError: Boolean = false,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onValueChange: (TextFieldValue) -> Unit,
) {
    // A menu choice replaces the whole value, so any text typed before it is discarded.
    Input(
        value = value,
        modifier = modifier,
        onValueChange = onValueChange,
        label = label,
        isError = isError,
        keyboardActions = keyboardActions,
        trailingContent = {
            Menu(items = values.map { item ->
                MenuItem(item.text, enabled = item !is ComboboxItem.Group) {
                    // The new value puts the cursor after the last character; for example, the
                    // text "host" gives TextRange(4).
                    when (item) {
                        is ComboboxItem.Value -> onValueChange(TextFieldValue(item.text, TextRange(item.text.length)))
                        is ComboboxItem.Action -> item.onClick()
                        is ComboboxItem.Group -> {}
                    }
                }
            }) { Text("▾") }
        },
    )
}
