package com.jetbrains.toolbox.auth

import com.jetbrains.toolbox.AuthTokenRepository
import com.jetbrains.toolbox.Failures
import com.jetbrains.toolbox.HttpDownloader
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.model.AccessToken
import com.jetbrains.toolbox.model.AccountHolder

// Encoded string table, decoded once when the file class is loaded.
private val STRINGS: Array<String> = decodeStrings()

/**
 * Attempts to fetch an [AccessToken] from the receiver [TokenInfo] configuration.
 * Returns `null` if token info is incompatible, the request fails or the token is expired.
 *
 * @receiver the token configuration source.
 * @param session the HTTP downloader for remote resolution.
 * @param jba the repository managing account authentication.
 * @param forceRenew whether to forcibly renew the account token.
 * @return the [AccessToken] if successfully retrieved and valid; `null` otherwise.
 */
suspend fun TokenInfo.fetchToken(
    session: HttpDownloader,
    jba: AuthTokenRepository,
    settingsManager: SettingsManager,
    forceRenew: Boolean = false
): AccessToken? {
    if (type != STRINGS[1] || tokenType != STRINGS[4]) {
        return null
    }
    return runCatching {
        val keychainKey = settingsManager.settings.keychain.key
        jba.getAccount(session, keychainKey, forceRenew)
    }.getOrNull()?.takeIf { !it.isExpired }
}

/**
 * Attempts to fetch an access token value from the receiver [AccountHolder] configuration.
 * Returns `null` if the holder has no token info and fails if the token cannot be resolved.
 *
 * @receiver the account holder configuration source.
 * @param session the HTTP downloader for remote resolution.
 * @param jba the repository managing account authentication.
 * @return the access token string, or `null` without token info.
 */
suspend fun AccountHolder.fetchAccessToken(
    session: HttpDownloader,
    jba: AuthTokenRepository,
    settingsManager: SettingsManager
): String? {
    val tokenInfo = this.tokenInfo ?: return null
    val value = tokenInfo.fetchToken(session, jba, settingsManager)?.value
    if (value != null) {
        return value
    }
    Failures.failWithAll(STRINGS[2])
}

private fun decodeStrings(): Array<String> {
    val table = Array(5) { "" }
    var count = 0
    var data = ""
    var length = data.length
    var chunk = '/'.code
    var position = -1
    var key = 29
    var secondPart = false
    while (true) {
        position++
        table[count++] = decode(key, unmask(data.substring(position, position + chunk)))
        position += chunk
        if (position < length) {
            chunk = data[position].code
            continue
        }
        if (secondPart) {
            return table
        }
        data = ""
        length = data.length
        chunk = '/'.code
        position = -1
        key = 115
        secondPart = true
    }
}

private fun unmask(text: String): CharArray {
    val chars = text.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 1).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val salt = when (index % 7) {
            0 -> 121
            1 -> 30
            2 -> 71
            3 -> 60
            4 -> 65
            5 -> 106
            else -> 1
        }
        chars[index] = (chars[index].code xor (key xor salt)).toChar()
    }
    return String(chars).intern()
}
