/*
 * Turns a described item's source token into an authorization header. getToken returns an account
 * only for one specific pair of type and token type. getAuthHeaderIfRequired asks that account for
 * its header and records an empty current token when no request seed is set.
 */
package com.jetbrains.toolbox.auth

import com.jetbrains.toolbox.ErrorReporter
import com.jetbrains.toolbox.JBA
import com.jetbrains.toolbox.RequestBase
import com.jetbrains.toolbox.serialization.Session
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.serialization.Account
import com.jetbrains.toolbox.serialization.DescribedItem

suspend fun AuthToken.getToken(session: Session, jba: JBA, settingsManager: SettingsManager, forceRenew: Boolean = false): Account? {
    return if (type != strings[0] || tokenType != strings[4]) {
        null
    }
    else {
        // Any failure while reading the master key or fetching the account becomes null, and an
        // account that is expiring soon is also dropped.
        runCatching {
            val account = settingsManager.getSettings().getTokenKey().getOrCacheMasterKey()
            jba.getAccount(session, account, forceRenew)
        }.getOrNull().takeIf {
            it?.isExpiringSoon() == false
        }
    }
}
suspend fun DescribedItem.getAuthHeaderIfRequired(session: Session, jba: JBA, settingsManager: SettingsManager): String? {
    val source = source ?: return null
    val token = source.getToken(session, jba, settingsManager)
    if (token != null) {
        val authHeader = token.getAuthorizationHeader()

        if (authHeader != null) {

            if(RequestBase.getSeed() == null){
                AuthToken.currentToken = ""
            }
            return authHeader
        }

    }
    ErrorReporter.report(strings[2])
}
private val strings: Array<String> by lazy {
    decodeStringPool(
        5,
        "", 17, 99,
        "", 47, 120,
        0x72, intArrayOf(86, 83, 4, 80, 115, 36, 114)
    )
}
