/*
 * Renders the accounts section of the app settings as three animated blocks: an enterprise card, a
 * JetBrains account card, and a Google account card followed by a separator. Each block expands in
 * when its condition on the Accounts state becomes true and shrinks out when it turns false. The
 * enterprise card reads its data from a remembered MutableState that a LaunchedEffect keeps in
 * step with the incoming state. The other cards read accountsState directly.
 */
package com.jetbrains.toolbox.ui.views.settings

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

import com.jetbrains.toolbox.ui.views.settings.components.EnterpriseAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.GoogleAccountCard
import com.jetbrains.toolbox.ui.views.settings.components.JetBrainsAccountCard
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import org.jetbrains.crystal.animations.defaultVerticalExpandTransition as DefaultVerticalExpandTransition
import org.jetbrains.crystal.animations.defaultVerticalShrinkTransition as DefaultVerticalShrinkTransition
import org.jetbrains.crystal.animations.FadeInOut
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

private typealias JetBrainsAccount = SettingsViewState.JetBrainsAccount.LoggedIn

/**
 * Compose content for the accounts section of the app settings list
 */
internal class AppSettingsListContent(
    private val accountsState: SettingsViewState.Accounts,
    private val accountsModel: SettingsViewModel.Accounts,
) {

    @Composable
    operator fun invoke(verticalZebraScope: ColumnScope) {
        // Seeded only on first composition, since remember has no key; later values reach it
        // solely through the LaunchedEffect below.
        val enterpriseState = remember { mutableStateOf<SettingsViewState.Enterprise?>(accountsState.enterprise) }
        // The card gets a lambda rather than a value, so it reads enterpriseState when it runs and
        // recomposes when that state is written.
        val enterpriseContent: @Composable()  (AnimatedVisibilityScope.() -> Unit) = {
            AccountSeparator()
            EnterpriseAccountCard({ enterpriseState.readEnterprise() }, accountsModel)
        }
        FadeInOut(
            accountsState.enterprise != null,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition,
            content = enterpriseContent
        )
        // Keyed on the incoming enterprise value, so the effect restarts after any composition in
        // which that value changes. With state null and incoming A, the first branch writes A.
        // With state A and incoming null or B, the second branch writes it.
        LaunchedEffect(accountsState.enterprise) {
            // Any change of the enterprise value, including from one non-null enterprise to
            // another, is copied into the state.
            when (enterpriseState.readEnterprise()) {
                null -> {
                    if (accountsState.enterprise != null) {
                        enterpriseState.writeEnterprise(accountsState.enterprise)
                    }
                }
                else -> {
                    if (accountsState.enterprise != enterpriseState.readEnterprise()) {
                        enterpriseState.writeEnterprise(accountsState.enterprise)
                    }
                }
            }
        }
        FadeInOut(
            accountsState.jetBrainsAccount != null,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition
        ) {
            AccountSeparator()
            JetBrainsAccountCard(accountsState, accountsModel)
        }

        // The Google block shows only for a logged-in JetBrains account flagged isInternal or for
        // a logged-in Google account. A logged-in non-internal JetBrains account with no Google
        // login hides it.
        val shouldDisplayExpandedSeparator = (accountsState.jetBrainsAccount as? JetBrainsAccount)?.isInternal == true ||
                accountsState.googleAccount is SettingsViewState.GoogleAccount.LoggedIn
        FadeInOut(
            shouldDisplayExpandedSeparator,
            enter = DefaultVerticalExpandTransition,
            exit = DefaultVerticalShrinkTransition
        ) {
            VerticalZebra(1.5.unit) {
                GoogleAccountCard(accountsState.googleAccount, accountsModel)

                AccountSeparator()
            }
        }
    }

    companion object {
        /**
         * Plain get and set of value, used here only on enterpriseState.
         */
        private fun MutableState<SettingsViewState.Enterprise?>.readEnterprise(): SettingsViewState.Enterprise? {
            return value
        }

        private fun MutableState<SettingsViewState.Enterprise?>.writeEnterprise(enterprise: SettingsViewState.Enterprise?) {
            value = enterprise
        }
    }
}
