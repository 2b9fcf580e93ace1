/*
 * Pairs the account's login status with the link to its licenses page.
 */
package com.jetbrains.toolbox.viewmodel.jbaccount

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

data class JBAccountViewState(
    val account: SettingsViewState.JetBrainsAccount,
    val licenseUrl: String
)
