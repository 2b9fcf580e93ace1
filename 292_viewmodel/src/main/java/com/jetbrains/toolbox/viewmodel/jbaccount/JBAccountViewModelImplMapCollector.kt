/*
 * Turns each nullable account value into an account view state and forwards it to the wrapped
 * collector, one output for each input. A null account becomes LoggedOut.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.flow.FlowCollector

class JBAccountViewModelImplMapCollector(val collector: FlowCollector<JBAccountViewState>) :
    FlowCollector<JetBrainsAccount?> {

    override suspend fun emit(value: JetBrainsAccount?) {
        collector.emit(
            JBAccountViewState(
                account = value?.let {
                    SettingsViewState.JetBrainsAccount.LoggedIn(
                        it.id,
                        emailOrFullName = it.fullName.ifEmpty { it.email }.trim(),
                        shortenedEmail = it.email,
                        allEmails = it.allEmails.joinToString("\n"),
                        isInternal = it.isInternal
                    )
                } ?: SettingsViewState.JetBrainsAccount.LoggedOut,
                manageLicensesUrl = "https://account.jetbrains.com/licenses"
            )
        )
    }
}
