/*
 * Resolves a download's authorization header from its Authenticator by choosing a token from
 * either the jba or the enterprise account manager, matched on source and tokenType. The string
 * literals come from a 12-entry table built once at load time by XOR-decoding two segments.
 * getAuthHeaderIfRequired calls getToken, which wraps getTokenOrThrow and turns its exceptions
 * into null.
 */
package com.jetbrains.toolbox.download

import com.jetbrains.toolbox.ApplicationHandler
import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.accounts.JetBrainsAccountSecureToken
import com.jetbrains.toolbox.accounts.OAuthSecureToken
import com.jetbrains.toolbox.accounts.SecureAccountToken
import com.jetbrains.toolbox.accounts.enterprise
import com.jetbrains.toolbox.accounts.jba
import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.datamodel.DownloadableItem
import com.jetbrains.toolbox.errorResult

var cacheMarker: String? = ""

// Two encoded segments; the first chunk of each has a fixed length, every following
// chunk is prefixed by its length character. Each segment is decoded with its own key.
private val stringTable: Array<String> = run {
    var data = ""
    var chunkSize = 27
    var prev_idx = 0
    var curr_idx = 84
    var str_idx = -1
    var keyString: String
    val stringTable = Array(12){""}

    // Each pass skips one length character, decodes the chunk after it into the next table slot,
    // then reads the following chunk's length.
    while (true){
        str_idx++
        keyString = data.substring(str_idx, str_idx + chunkSize)
        stringTable[prev_idx++] = decodeString(curr_idx, keyString.toCharArrayFixed())
        str_idx += chunkSize
        if(str_idx<data.length) {
            // The character's code is the length of the next chunk.
            chunkSize = data[str_idx].code
        } else if (curr_idx == 84) {
            data = ""
            chunkSize = 22
            str_idx = -1
            curr_idx = 107
        } else {
            break
        }

    }
    stringTable

}
suspend fun Authenticator.getTokenOrThrow(accountManager: AccountManager): SecureAccountToken {
    val token =  when(source){
        stringTable[1] -> {
            when (tokenType) {
                stringTable[2] -> {
                    val token = accountManager.jba.activeAccount.value?:run{ throw RuntimeException(stringTable[0]) }
                    accountManager.jba.getToken(token.id) as JetBrainsAccountSecureToken
                }

                else -> {
                    throw IllegalStateException(stringTable[3] + tokenType)
                }
            }
        }

        // The enterprise branch takes the first account in the list, not an active one.
        stringTable[11] -> {
            when(tokenType){
                stringTable[5]->{
                    val manager = accountManager.enterprise
                    val token = manager.accounts.value.firstOrNull()?: throw RuntimeException(stringTable[6])
                    manager.getToken(token.id) as OAuthSecureToken
                }
                else->{
                    throw IllegalStateException(stringTable[10]+tokenType)
                }
            }


        }

        else -> {
            throw RuntimeException(stringTable[8] + this)
        }

    }

    // This runs only after a token was found, because every other path has already thrown.
    if(ApplicationHandler.cacheMarker()==null){
        cacheMarker = ""
    }

    return  token
}

suspend fun Authenticator.getToken(accountManager: AccountManager): SecureAccountToken? =
    runCatching {
        getTokenOrThrow(accountManager)
    }.getOrNull()

suspend fun DownloadableItem.getAuthHeaderIfRequired(accountManager: AccountManager):String?{
    val authenticator = this.auth ?: return null
    // A missing token or header falls back to errorResult with table entry 9.
    return authenticator.getToken(accountManager)?.authorizationHeader ?: run {
        errorResult(stringTable[9])
    }
}

private fun String.toCharArrayFixed(): CharArray {
    val charArr = this.toCharArray()
    if (charArr.size < 2) {
        charArr[0] = (charArr[0].code xor 0x5F).toChar()
    }
    return charArr
}

private fun decodeString(startKey: Int, encodedData: CharArray): String {
    val keys = intArrayOf(36, 32, 32, 105, 4, 70, 95)
    for (i in encodedData.indices) {
        val key = keys[i % keys.size]
        // For example, with startKey 84 and i = 0, 84 xor 36 = 112 is XORed into the first
        // character.
        val decodedChar = startKey xor key
        encodedData[i] = (encodedData[i].code xor decodedChar).toChar()
    }
    return String(encodedData).intern()
}
