package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.datamodel.JetBrainsAccountSettings
import com.jetbrains.toolbox.settings.SelfSettings

class AccountSettingsMigration(
    private val accounts: List<JetBrainsAccount>,
) : (SelfSettings) -> Unit {

    override fun invoke(settings: SelfSettings) {
        // Prefer the account matching the active e-mail, otherwise fall back to the first one
        val account = accounts.find { it.userInfo.email == settings.jba.active } ?: accounts.firstOrNull()
        if (account != null) {
            settings.jba = JetBrainsAccountSettings(account.id)
        }
    }
}
