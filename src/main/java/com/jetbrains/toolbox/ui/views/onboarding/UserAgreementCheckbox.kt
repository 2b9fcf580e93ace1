/*
 * Renders an agreement checkbox whose label includes a link, driven entirely by the view model's
 * state flow. Ticking the box is forwarded to viewModel.setAccepted, and tapping the link calls
 * the caller's onViewUserAgreement. The state's valid flag switches the label, link and outline
 * between the normal content color and the red status color.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration

import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel

import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.outline
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
fun UserAgreementCheckbox(
    viewModel: EndUserAgreementViewModel,
    onViewUserAgreement: () -> Unit
) {
    val i18n = LocalI18n.current
    // Collecting as state makes each new emission recompose this checkbox.
    val state by viewModel.state.collectAsState()
    // Read once so the label, link and outline share the same red.
    val errorColor = CrystalPalette.Statuses.red.current
    val color = when {
        state.valid -> LocalContentColor.current
        else -> errorColor
    }

    // No local checked state is kept, so the tick follows state.accepted and changes only after
    // the view model emits a new state.
    Checkbox(
        content = {
            Spacer(Modifier.width(1.unit))
            TaggedText(
                text = i18n.tr("Agree to the [link]JetBrains User Agreement[/link]"),
                color = color,
                linkStyle = LocalTextStyle.current.copy(
                    color = color,
                    textDecoration = TextDecoration.Underline
                ),
                onClick = {
                    onViewUserAgreement()
                }
            )
        },
        checked = state.accepted,
        onCheckedChange = viewModel::setAccepted,
        // Highlight the checkbox with an error outline while the agreement state is invalid
        modifier = when {
            state.valid -> Modifier
            else -> Modifier.outline(errorColor)
        }
    )
}
