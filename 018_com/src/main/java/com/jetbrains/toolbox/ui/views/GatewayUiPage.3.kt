/*
 * Renders a form's action buttons in one row, dropping delimiter entries and gating each button on
 * both its own and the form-wide enabled flag, then optionally appends a Cancel link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.ActionModel
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.Link
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

// Draws the normalized action buttons in a row, with an optional cancel link after them.
@Composable
private fun GatewayUiFormActions(
    actions: List<ActionModel>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onActionClick: (ActionModel) -> Unit,
    showInactiveCancel: Boolean = false,
    onCancel: (() -> Unit)? = null,
) {
    // Delimiters are removed before indexing, so only real buttons count for preferred; for
    // example, [delimiter, A, B] makes A the preferred button.
    val normalizedActionModels = actions.filterNot { it.delimiter }
    // With no buttons left, nothing is drawn, not even the cancel link when onCancel is set.
    if (normalizedActionModels.isEmpty()) return

    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = 1.unit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The caller's modifier applies to the button group, while the outer row always fills the
        // width.
        HorizontalZebra(1.unit, modifier) {
            // Index 0 is the preferred button.
            normalizedActionModels.forEachIndexed { index, action ->
                Button(
                    action.text,
                    enabled = action.enabled && enabled,
                    preferred = index == 0,
                    onClick = { onActionClick(action) }
                )
            }
        }

        // If showInactiveCancel is set and onCancel is null, the link is drawn but disabled.
        if (onCancel != null || showInactiveCancel) {
            Spacer(Modifier.width(1.unit))
            Link(
                LocalI18n.current.tr("Cancel"),
                enabled = onCancel != null,
                onClick = onCancel
            )
        }
    }
}
