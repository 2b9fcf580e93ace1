/*
 * Extension functions turn an Artifact's stored token pair into an access header string.
 * fetchAccessToken hands the artifact's TokenPair to checkToken, which accepts only a pair whose
 * two fields equal entries of this file's private string table. checkToken then asks the auth
 * manager for an account using the keychain token from a settings snapshot, and keeps it only if
 * it is not expiring soon. The string table is built once when the file's top-level properties
 * initialise.
 */
package com.jetbrains.toolbox.auth

import com.jetbrains.toolbox.AbstractAction
import com.jetbrains.toolbox.AuthManager2
import com.jetbrains.toolbox.HttpFetcher
import com.jetbrains.toolbox.SettingsManager
import com.jetbrains.toolbox.ThrowUtil
import com.jetbrains.toolbox.serialization.Artifact
import com.jetbrains.toolbox.serialization.SessionCredentials

/**
 * Returns null only when the artifact has no token; when a token exists but yields no header, it
 * throws through ThrowUtil instead.
 */
suspend fun Artifact.fetchAccessToken(
    session: HttpFetcher,
    jba: AuthManager2,
    settingsManager: SettingsManager
): String? {
    val tokenPair: TokenPair? = token
    if (tokenPair != null) {
        val credentials: SessionCredentials? = tokenPair.checkToken(session, jba, settingsManager)
        val header: String? = credentials?.buildHeader()
        if (header != null) {
            val accessToken: String = header
            // In mode 0 a successful fetch replaces TokenPair.stringTable with a fresh array of
            // three nulls, making it non-null; TokenPairSerializer.deserialize reads that field to
            // choose how it walks a structure.
            if (AbstractAction.getMode() == 0) {
                TokenPair.stringTable = arrayOfNulls(3)
            }
            return accessToken
        }
        // Reached when checkToken returned null or buildHeader returned null.
        ThrowUtil.throwWithCause(strings[3])
    }
    return null
}

suspend fun TokenPair.checkToken(
    session: HttpFetcher,
    jba: AuthManager2,
    settingsManager: SettingsManager,
    forceRenew: Boolean = false
): SessionCredentials? {
    if (type == strings[4] && tokenType == strings[0]) {
        // runCatching turns any exception from the snapshot or the renewal into null, so a failed
        // renewal reaches the caller the same way as a rejected token.
        val account = runCatching {
            val s = settingsManager.snapshot().keychain.token
            jba.getOrRenewAccount(session, s, forceRenew)
        }.getOrNull()
        // A null account gives null, not false, and an expiring account gives true, so only an
        // account that is present and not expiring soon is returned.
        return if (account?.isExpiringSoon() == false) account else null
    }
    return null
}

/**
 * XORs each char in place with i xor a value picked by the char's position mod 7, then returns the
 * interned string.
 */
private fun decryptString(i: Int, cs: CharArray): String {
    var i2 = 0
    val length = cs.size
    while (i2 < length) {
        val c: Char = cs[i2]
        val i7: Int
        i7 = when (i2 % 7) {
            0 -> 48
            1 -> 31
            2 -> 49
            3 -> 122
            4 -> 37
            5 -> 36
            else -> 45
        }
        cs[i2] = (c.code xor (i xor i7)).toChar()
        i2++
    }
    return String(cs).intern()
}

/**
 * Only a one-char input gets this extra XOR before decryptString runs.
 */
private fun toCharArrayXor(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x2d).toChar()
    }
    return cs
}

@Suppress("UNCHECKED_CAST")
private val strings: Array<String> = run {
    val table = arrayOfNulls<String>(5)
    var i = 0
    var s: String = ""
    var length: Int = s.length
    var c = 8
    var i1 = -1
    outer@ while (true) {
        var key = 95
        var s1 = s.substring(++i1, i1 + c)
        var i3 = -1
        while (true) {
            val v7 = decryptString(key, toCharArrayXor(s1))
            if (i3 == 0) {
                table[i++] = v7
                i1 += c
                if (i1 >= length) {
                    break@outer
                }
                c = s[i1].code
            } else {
                table[i++] = v7
                i1 += c
                if (i1 < length) {
                    c = s[i1].code
                    continue@outer
                }
                s = ""
                length = s.length
                c = 46
                i1 = -1
            }
            key = 77
            s1 = s.substring(++i1, i1 + c)
            i3 = 0
        }
    }
    table as Array<String>
}
