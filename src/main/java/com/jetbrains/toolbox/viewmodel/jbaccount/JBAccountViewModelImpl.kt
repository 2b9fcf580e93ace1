/*
 * Turns the provider's active-account stream into a hot stream of view states. Each emitted
 * account becomes a LoggedIn state built from its fields, a null becomes LoggedOut, and both carry
 * the same license link. Sharing starts eagerly in the given scope at construction, so collectors
 * see LoggedOut until the provider first emits.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.accounts.JetBrainsAccountProvider
import com.jetbrains.toolbox.accounts.isInternal
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.jetbrains.annotations.VisibleForTesting

/**
 *  View model for the JetBrains account
 */
@VisibleForTesting
class JBAccountViewModelImpl(
    jbAccountProvider: JetBrainsAccountProvider,
    licenseInfoProvider: LicenseInfoProvider,
    coroutineScope: CoroutineScope
) : JBAccountViewModel {
    override val state: StateFlow<JBAccountViewState> =
        jbAccountProvider.activeAccount.map { account ->
            val accountState =
                // we have an account
                if (account != null) {
                    // The display name falls back to the email only when the full name is empty,
                    // then is trimmed, so a name of only spaces ends up as an empty string. All
                    // emails are joined into one newline-separated string.
                    JBAccountViewState(
                        SettingsViewState.JetBrainsAccount.LoggedIn(
                            account.id,
                            account.fullName.ifEmpty { account.email }.trim(),
                            account.email,
                            account.allEmails.joinToString("\n"),
                            account.isInternal
                        ), "https://account.jetbrains.com/licenses"
                    )
                }
                // no account available
                else {
                    JBAccountViewState(
                        SettingsViewState.JetBrainsAccount.LoggedOut,
                        "https://account.jetbrains.com/licenses"
                    )
                }
            accountState //the result of the mapping is an object state with account info
        }
            .stateIn(
                coroutineScope,
                SharingStarted.Eagerly,
                JBAccountViewState(
                    SettingsViewState.JetBrainsAccount.LoggedOut, "https://account.jetbrains.com/licenses"
                )
            )
}
