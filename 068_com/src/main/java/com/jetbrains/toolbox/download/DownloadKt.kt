/*
 * Looks up an authorization header for a downloadable item by choosing a token from the account
 * manager, based on the authenticator's source and token type. getAuthHeaderIfRequired returns
 * null when the item has no authenticator, and otherwise calls getToken. getToken wraps
 * getTokenOrThrow and turns any thrown error into null. Sources and token types are compared
 * against a private string table, which is built once when the file loads by decode's XOR pass.
 * After a successful lookup, the shared flowGuard array is replaced whenever ApplicationHandler
 * reports no guard.
 */
@file:JvmName("DownloadKt")

package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.errorResult
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem

// Guard array, set before the string table is decoded and checked after token lookups
var flowGuard: Array<String?>? = arrayOfNulls(3)

// Decodes the string table: the first encoded block with key 95, the second with key 20
private val strings: Array<String> = run {
    // Twelve slots are filled in order through index, one for each decoded block.
    val result = Array(12) { "" }
    var index = 0
    var str = ""
    var strLength = str.length
    var aChar = '\u001b'
    var xorNum = -1
    outer@ while (true) {
        var v = 95
        // The code of the character at xorNum gives the length of the block that follows it, and
        // xorNum then moves past that block to the next length character.
        var xorStr = str.substring(++xorNum, xorNum + aChar.code)
        var subIdx = -1
        while (true) {
            var decoded = decode(
                v,
                toXorChars(xorStr)
            )
            if (subIdx == 0) {
                result[index++] = decoded
                if ((xorNum + aChar.code).also { xorNum = it } >= strLength) break@outer
                aChar = str[xorNum]
            } else {
                result[index++] = decoded
                if ((xorNum + aChar.code).also { xorNum = it } < strLength) {
                    aChar = str[xorNum]
                    continue@outer
                }
                str = ""
                strLength = str.length
                aChar = '/'
                xorNum = -1
            }
            // The inner pass decodes with prefix 20, while each outer pass starts again with
            // prefix 95.
            v = 20
            xorStr = str.substring(++xorNum, xorNum + aChar.code)
            subIdx = 0
        }
    }
    result
}

internal suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
    // Any source that matches neither table entry throws, with the authenticator's string form
    // appended to the message.
    val token = when (this.source) {
        strings[1] -> {
            // If the token type does not match, check throws IllegalStateException before any
            // account is read.
            check(this.tokenType == strings[7]) {
                strings[2] + this.tokenType
            }
            val activeAccount = accountManager.jba.activeAccount.value
                ?: throw RuntimeException(strings[0])
            accountManager.jba.getToken(activeAccount.id) as JetBrainsAccountSecureToken
        }

        strings[8] -> {
            check(this.tokenType == strings[6]) {
                strings[11] + this.tokenType
            }
            val enterpriseState = accountManager.enterprise
            // The first enterprise account is treated as the default server, and an empty list
            // throws.
            val defaultServer = enterpriseState.accounts.value.firstOrNull()
                ?: throw RuntimeException(strings[5])
            enterpriseState.getToken(defaultServer.id) as OAuthSecureToken
        }

        else -> {
            throw RuntimeException(strings[3] + this)
        }
    }
    if (ApplicationHandler.getFlowGuard() == null) {
        flowGuard = arrayOfNulls<String>(1)
    }
    return token
}

internal suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? = try {
    getTokenOrThrow(accountManager)
} catch (_: Throwable) {
    null
}

internal suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager): String? {
    val auth = auth ?: return null
    // A missing token or a null header falls through to errorResult.
    return auth.getToken(accountManager)?.authorizationHeader ?: errorResult(strings[4])
}

/**
 * Splits the input into characters; a single character is first XORed with 0x36.
 */
private fun toXorChars(input: String): CharArray {
    val charArray = input.toCharArray()

    // Only single-character input is XORed with 0x36 first, and longer input is left unchanged.
    if (charArray.size < 2) {
        charArray[0] = (charArray[0].code xor 0x36).toChar()
    }

    return charArray
}

private fun decode(prefix: Int, xorChars: CharArray): String {
    for (index in xorChars.indices) {
        val char1 = xorChars[index]
        val currentCharArray = xorChars
        val keyChar = when (index % 7) {
            0 -> '\\'
            1 -> 'p'
            2 -> 'l'
            3 -> 'Q'
            4 -> 'a'
            5 -> 'W'
            else -> '6'
        }
        val index1 = index
        // For example, at index 0 the key is '\\' (92), so with prefix 95 the mask is 95 xor 92 =
        // 3; index 7 wraps back to '\\'.
        val charCode = prefix xor keyChar.code
        val char2 = (char1.code xor charCode).toChar()
        currentCharArray[index1] = char2
    }
    // The array is changed in place, and interning makes equal results share one instance.
    return String(xorChars).intern()
}
