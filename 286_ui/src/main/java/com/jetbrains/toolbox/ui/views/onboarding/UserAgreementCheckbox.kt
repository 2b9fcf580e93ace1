/*
 * Renders the consent checkbox for the user agreement, driven by the view model's state flow. The
 * accepted flag sets the check mark, and the valid flag switches the label, link and outline
 * between normal and error colouring. Toggling the box is passed to the view model's setAccepted,
 * while the link in the label calls onViewUserAgreement.
 */
package com.jetbrains.toolbox.ui.views.onboarding

import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.viewmodel.EndUserAgreementViewModel
import org.jetbrains.crystal.Checkbox
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.decorations.outline
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.LocalLinkStyle
import org.jetbrains.crystal.ThemeColor

@Composable
fun UserAgreementCheckbox(viewModel: EndUserAgreementViewModel, onViewUserAgreement: () -> Unit) {
  val i18n = LocalI18n.current
  // Collecting as state recomposes this checkbox whenever the view model emits a new state.
  val state by viewModel.state.collectAsState()
  val errorColor = CrystalPalette.Statuses.redText.current
  // One colour is shared by the label text and its link, so both turn red together when the state
  // is invalid.
  val color = if (state.valid) LocalContentColor.current else errorColor
  Checkbox(
    label = {
      CompositionLocalProvider(
        LocalTextStyle provides LocalTextStyle.current.copy(color = color),
        LocalLinkStyle provides LocalLinkStyle.current.copy(
          resolveColor = ThemeColor(color),
          decoration = TextDecoration.Underline
        )
      ) {
        // The [link]…[/link] span is the part that calls onViewUserAgreement. The underline keeps
        // it recognisable because it has the same colour as the surrounding text.
        TaggedText(
          text = i18n.tr(key = "Agree to the [link]JetBrains User Agreement[/link]"),
          onLinkClick = {
            onViewUserAgreement()
          }
        )
      }
    },
    checked = state.accepted,
    // An invalid (not yet accepted) agreement is highlighted with an error outline
    modifier = if (state.valid) Modifier else Modifier.outline(errorColor),
    onCheckedChange = viewModel::setAccepted
  )
}
