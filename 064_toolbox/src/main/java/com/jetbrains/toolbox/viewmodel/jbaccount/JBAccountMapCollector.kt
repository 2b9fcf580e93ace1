/*
 * Converts each emitted account value into a view state and forwards it downstream, always paired
 * with a fixed licenses page.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.FlowCollector

/**
 * A collector that maps a [JetBrainsAccount] to [JBAccountViewState]
 */
class JBAccountMapCollector<T>(private val downstream: FlowCollector<JBAccountViewState>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        // A null value becomes the LoggedOut state.
        val mappedValue = (value as JetBrainsAccount?)?.let {
            // The display name uses the full name unless it is empty, falling back to the email,
            // and is then trimmed; all emails are joined one per line.
            SettingsViewState.JetBrainsAccount.LoggedIn(
                it.id,
                (it.fullName.takeIf(String::isNotEmpty) ?: it.email).trim(),
                it.email,
                it.allEmails.joinToString("\n"),
                it.isInternal
            )
        } ?: SettingsViewState.JetBrainsAccount.LoggedOut


        downstream.emit(JBAccountViewState(mappedValue, "https://account.jetbrains.com/licenses"))
    }
}
