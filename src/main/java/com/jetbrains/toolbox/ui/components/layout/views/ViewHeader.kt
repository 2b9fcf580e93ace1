/*
 * Draws a screen's header in a column: a spacer, an optional back link, a row holding an optional
 * icon, the title and the title's action links, then an optional subtitle. Before laying anything
 * out, the title is reported to the navigator. An editable title that has a change handler becomes
 * EditableTitle. That field keeps its own edited copy until Enter or focus loss commits it.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.jetbrains.crystal.Link
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.ui.APP_HORIZONTAL_PADDING
import com.jetbrains.toolbox.ui.APP_VERTICAL_PADDING
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.layout.NavigateBackLink
import com.jetbrains.toolbox.ui.components.layout.ViewTitle
import org.jetbrains.crystal.geometry.unit

/**
 * A screen's header: the top spacer, the back link (none when [backLink] is null), the title,
 * which is also given to the navigator, and the [subtitle] under it.
 */
@Composable
fun ViewHeader(title: ViewTitle, backLink: (@Composable () -> Unit)? = { NavigateBackLink() }, subtitle: (@Composable () -> Unit)? = null) {
    // Sits outside the Column and adds nothing to the layout; it only pushes the title to the
    // navigator.
    ViewTitleEffect(title)
    Column {
        ViewTopSpacer()
        if (backLink != null) {
            // Only the back link gets body2 as its text style; the title row below keeps the outer
            // style.
            CompositionLocalProvider(LocalTextStyle provides MaterialTheme.typography.body2) {
                backLink()
            }
        }
        Row(Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING), verticalAlignment = Alignment.CenterVertically) {
            // The icon is optional and gets 1 unit of end padding, which keeps it apart from the
            // title text.
            title.icon?.invoke(Modifier.padding(end = 1.unit))
            val onTitleChange = title.onTitleChange
            // A title marked editable but given no change handler falls back to the plain h1 text.
            if (title.editable && onTitleChange != null) EditableTitle(title.title.localize(LocalI18n.current), onTitleChange)
            else Text(title.title.localize(LocalI18n.current), style = MaterialTheme.typography.h1)
            // Delimiters only separate actions in menus; here the header offers each action as a link.
            title.actions.filterNot { it.delimiter }.forEach { action ->
                Link(action.text, Modifier.padding(start = 2.unit), enabled = action.enabled, onClick = { action.run() })
            }
        }
        if (subtitle != null) {
            Box(Modifier.padding(start = APP_HORIZONTAL_PADDING, end = APP_HORIZONTAL_PADDING, bottom = APP_VERTICAL_PADDING)) { subtitle() }
        }
    }
}

/** The title as a text field: Enter or leaving the field hands a changed name to [onTitleChange]. */
@Composable
private fun EditableTitle(name: String, onTitleChange: (String) -> Unit) {
    // Keyed on name, so when the caller passes a new name, local edits are dropped and the field
    // starts over from that name.
    var text by remember(name) { mutableStateOf(name) }
    // Reports only non-blank text that differs from name: with name "Alpha", typing "  " or
    // "Alpha" calls nothing, and the typed text stays in the field.
    val commit = { if (text.isNotBlank() && text != name) onTitleChange(text) }
    // Enter acts on key up and returns true, so the event goes no further; losing focus commits
    // too. The h1 style takes the current content color so the field looks like the plain title.
    BasicTextField(
        text, { text = it },
        Modifier.onFocusChanged { if (!it.isFocused) commit() }
            .onPreviewKeyEvent { if (it.key == Key.Enter && it.type == KeyEventType.KeyUp) { commit(); true } else false },
        textStyle = MaterialTheme.typography.h1.copy(color = LocalContentColor.current),
        singleLine = true,
    )
}
