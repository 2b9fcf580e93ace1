/*
 * Fetches Space profile and organization details over the session taken from the coroutine
 * context, decoding JSON bodies with the supplied serializers. Organization lookup chains a second
 * request for the logo when a logo id is present and embeds the logo bytes as base64 text. Every
 * path suffix and error text comes from MESSAGES, a table built lazily on first use. The guard
 * array is only stored and returned here.
 */
package com.jetbrains.toolbox.accounts.oauth.space

import com.jetbrains.toolbox.datamodel.SpaceOrganizationDetails
import com.jetbrains.toolbox.datamodel.SpaceProfileDetails
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.network.DownloadResult
import com.jetbrains.toolbox.network.session

import java.util.Base64

import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.DeserializationStrategy

object SpaceDetailsProvider {

    suspend fun provideProfileDetails(token: String, baseUrl: String): SpaceProfileDetails {
        val url = baseUrl + MESSAGES[13]
        return requestDetails(token, url, SpaceProfileDetails.serializer())
    }

    /**
     * The logo is requested only when logoId is non-null, and a failing logo request throws, so
     * the whole call fails instead of returning a null logoUrl.
     */
    suspend fun provideOrganizationDetails(token: String, baseUrl: String): OrganizationDetails {
        val url = baseUrl + MESSAGES[6]
        val details = requestDetails(token, url, SpaceOrganizationDetails.serializer())
        val logo = details.logoId?.let { requestOrganizationLogo(token, baseUrl, it) }
        return OrganizationDetails(
            name = details.name,
            logoUrl = logo
        )
    }

    private suspend fun <D> requestDetails(
        token: String,
        url: String,
        deserializer: DeserializationStrategy<D>
    ): D {
        // coroutineScope suspends until its block returns, yielding the session bound to the
        // caller's context.
        val session = coroutineScope { coroutineContext.session }
        // The token is sent unchanged as the authorization value, with no scheme prefix added
        // here.
        val authorizationHeader = token
        val result = session.getAsync(url, 5242880L, null, authorization = authorizationHeader)
        val downloadResult = result.first
        val data = result.second

        if (downloadResult.isSuccessful()) {
            // String(data) decodes the body with the platform default charset before JSON parsing.
            return jsonx.decodeFromString(deserializer, String(data))
        }

        val errorMessage = downloadResult.retrieveMessage()
        // The error text joins table fragments with the url and the result's message.
        throw IllegalStateException(MESSAGES[4] + url + MESSAGES[2] + errorMessage)
    }

    private suspend fun requestOrganizationLogo(token: String, baseUrl: String, logoId: String): String {
        val session = coroutineScope { coroutineContext.session }

        val url = baseUrl + MESSAGES[12] + logoId
        val authorizationHeader = token
        val result = session.getAsync(url, 5242880L, authorization = authorizationHeader)
        val downloadResult = result.first
        val data = result.second

        // Only a Downloaded result is accepted; every other result type falls through to the
        // exception below.
        if (downloadResult is DownloadResult.Downloaded) {
            // A content type containing this table entry is rejected even though the download
            // succeeded.
            if (downloadResult.contentType?.contains(MESSAGES[7]) == true) {
                throw IllegalStateException(MESSAGES[14] + url + MESSAGES[5])
            }

            // The result joins a table prefix, the content type, a table separator and the base64
            // body, so a null contentType would appear as the text "null".
            return MESSAGES[0] + downloadResult.contentType + MESSAGES[11] + String(Base64.getEncoder().encode(data))
        }

        val errorMessage = downloadResult.retrieveMessage()
        throw IllegalStateException(MESSAGES[10] + url + MESSAGES[3] + errorMessage)
    }

    /**
     * NotConnected and Failed expose their own error; any other result falls back to toString.
     */
    private fun DownloadResult.retrieveMessage() = when (this) {
        is DownloadResult.NotConnected -> error
        is DownloadResult.Failed -> error
        else -> this.toString()
    }

    private var guardValues: IntArray? = null

    init {
        setGuard(null)
    }

    @JvmStatic
    fun setGuard(values: IntArray?) {
        guardValues = values
    }

    @JvmStatic
    fun getGuard(): IntArray? = guardValues

    /**
     * Kotlin's default lazy is synchronized, so the table is decoded once even under concurrent
     * first access.
     */
    private val MESSAGES: Array<String> by lazy { decodeMessages() }

    // Builds the message table from two encoded blocks; each entry is prefixed by its length
    private fun decodeMessages(): Array<String> {
        // The unchecked cast below relies on the two blocks filling all 15 slots.
        val messages = arrayOfNulls<String>(15)
        var count = 0
        count = decodeBlock("", 5, 46, messages, count)
        decodeBlock("", ':'.code, 28, messages, count)
        @Suppress("UNCHECKED_CAST")
        return messages as Array<String>
    }

    /**
     * Each segment holds length chars, and the char after it gives the next segment's length. The
     * method returns the next free slot so the second block continues where the first ended.
     */
    private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var index = start
        var length = firstLength
        var offset = 0
        while (true) {
            target[index++] = decode(key, toChars(block.substring(offset, offset + length)))
            offset += length
            if (offset >= block.length) {
                return index
            }
            length = block[offset].code
            offset++
        }
    }

    private fun toChars(value: String): CharArray {
        val chars = value.toCharArray()
        // A segment of a single char gets an extra xor with 0x36 before the shared decode.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x36).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven positions, so index 8 uses 50, the same as index 1.
            val mask = when (index % 7) {
                0 -> 112
                1 -> 50
                2 -> 39
                3 -> 50
                4 -> 9
                5 -> 122
                else -> 54
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
