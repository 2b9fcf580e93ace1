package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.form.DefaultFieldPaddings
import com.jetbrains.toolbox.ui.components.layout.Card
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState.JetBrainsAccount
import org.jetbrains.crystal.Avatar
import org.jetbrains.crystal.Button
import org.jetbrains.crystal.animations.FadeInOut

/**
 * Shows the account card for the current sign-in state, fading between logging-in, logged-out and
 * logged-in content.
 */
@Composable
private fun accountCardContent(state: SettingsViewState.JetBrainsAccount, statisticsManager: StatisticsManager, windowId: String, model: SettingsViewModel.Accounts, cardModifier: Modifier, i18n: I18n) {
  // A Box stacks its children, so the fading contents overlap in one place instead of shifting
  // each other during a transition.
  Box(
    modifier = Modifier.fillMaxWidth()
  ) {
    FadeInOut(state is JetBrainsAccount.LoggingIn) {
      loggingInContent(statisticsManager, windowId, model)
    }

    FadeInOut(state is JetBrainsAccount.LoggedOut) {
      loggedOutContent(model, statisticsManager, windowId)
    }

    FadeInOut(state is JetBrainsAccount.LoggedIn) {
      // The Boolean passed to FadeInOut does not smart-cast state, so this check is needed to
      // reach the LoggedIn fields.
      if (state is JetBrainsAccount.LoggedIn) {
        // Read here so start and end padding resolve to the correct sides in right-to-left
        // layouts.
        val layoutDirection = LocalLayoutDirection.current
        Card(
          cardHeaderContent = { cardHeaderContent(state) },
          cardBodyContent = {
            Text(text = state.allEmails)
          },
          cardBodyModifier = cardModifier,
          // Horizontal field paddings only, no vertical padding
          cardPadding = PaddingValues(
            start = DefaultFieldPaddings.calculateStartPadding(layoutDirection),
            top = 0.unit,
            end = DefaultFieldPaddings.calculateEndPadding(layoutDirection),
            bottom = 0.unit
          ),
          leftPart = {
            Avatar(
              name = state.fullName,
              email = state.email,
              size = it
            )
          },
          rightPart = {
            Button(
              text = i18n.tr("Log out"),
              onClick = {
                statisticsManager.logger.log(Fus.Counters.UI.jetBrainsAccount, FusEnums.UIAction.LOGOUT, FusEnums.UIGenerator.MOUSE, windowId)
                model.logout()
              }
            )
          }
        )
      }
    }
  }
}
