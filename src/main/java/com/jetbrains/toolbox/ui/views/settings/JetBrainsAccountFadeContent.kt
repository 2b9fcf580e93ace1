/*
 * Shows the JetBrains account card, marked highlightable for the account form field, followed by a
 * separator. When the state holds no JetBrains account, nothing is drawn.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.ui.components.form.FormFields
import com.jetbrains.toolbox.ui.views.settings.components.AccountCard
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import org.jetbrains.crystal.animations.highlightable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Composable
internal fun JbAccountCard(
    accounts: SettingsViewState.Accounts,
    model: SettingsViewModel.Accounts
) {
        accounts.jetBrainsAccount?.let { jetBrainsAccount ->
            VerticalZebra(1.5.unit) {
                // Only the card carries the highlightable modifier; the separator below it is not
                // marked.
                AccountCard(
                    state = jetBrainsAccount,
                    model = model,
                    cardModifier = Modifier.highlightable(FormFields.Account)
                )
                AccountSeparator()
            }
        }
    }
