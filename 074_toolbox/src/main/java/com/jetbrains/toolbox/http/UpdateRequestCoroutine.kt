/*
 * Sends one update request to a configured server and passes the response to a release step.
 * updateRequest reads a server and token pair from the config, logs the request, and builds a
 * client with fixed timeouts and a JSON body with headers taken from a table. It then runs
 * ProbeAction and ReleaseAction through runInterruptible, with a yield between them. The call and
 * then the response are bound to the receiver scope through RequestHelper before each blocking
 * step. The table is built once at load by initStrings, which cuts chunks from two blobs and
 * passes each through scramble and decode.
 */
package com.jetbrains.toolbox.http

import c.a.runInterruptible
import c.a.yield
import com.jetbrains.toolbox.AppItem
import com.jetbrains.toolbox.JsonHelpers
import com.jetbrains.toolbox.SystemPropertyText
import d.LA
import d.LD
import d.LH
import d.LI
import d.aV
import org.tinylog.kotlin.Logger
import java.time.Duration
import java.util.concurrent.TimeUnit

// Encoded string table, decoded once when the file is loaded.
private val strings: Array<String> = initStrings()

internal suspend fun CoroutineScopeWrapper.updateRequest(
    config: AppItem,
    clientId: String,
    requestData: RemoteConfig
): UpdateResult? {
    val s = strings
    // A missing endpoint returns null before anything is logged or sent.
    val endpoint = RequestHelper.readEndpoint(config) ?: return null
    val server = endpoint.first
    val token = endpoint.second
    Logger.info(
        "${s[2]}${RequestHelper.toDescription(
            config
        )}${s[9]}$server${s[6]}$clientId${s[4]}$requestData"
    )
    // The first timeout is twice the request's own, so a timeoutMillis of 5000 gives 10000 ms.
    val httpClient = LD()
        .c(requestData.timeoutMillis * 2, TimeUnit.MILLISECONDS)
        .b(1, TimeUnit.SECONDS)
        .a(Duration.ZERO)
        .a(listOf(aV.HTTP_1_1))
        .a(false)
        .E()
    val request = LH()
        .a(
            LI.a.a(
                JsonHelpers.lenientJson.encodeToString(RemoteConfig.serializer(), requestData),
                LA.g.a(s[13])
            )
        )
        .a(s[5], "${s[11]}$token")
        .a(s[10], s[14])
        .a(s[8], SystemPropertyText.text)
        .a(s[12], s[15])
        .a("$server${s[1]}$clientId")
        .c()
    val call = httpClient.a(request)
    RequestHelper.bindCall(this, call)
    // A null from ProbeAction also returns null, and ReleaseAction is then never reached.
    val response = runInterruptible(block = ProbeAction(call, server)) ?: return null

    val closeable = response
    RequestHelper.bindCloseable(this, closeable)
    yield()
    val result = runInterruptible(block = ReleaseAction(this, response, server))

    return result
}

// Reads the encoded chunks: each chunk's length is stored in the character before it,
// the first blob uses key 78 and the second blob key 123.
private fun initStrings(): Array<String> {
    val table = arrayOfNulls<String>(16)
    var index = 0
    var blob = ""
    var length = blob.length
    var chunk = 13
    var offset = -1
    var key = 78
    var lastBlob = false
    while (true) {
        // Incrementing first skips the length character, so offset -1 with chunk 13 reads
        // positions 0 to 12, and the next length is at position 13.
        offset++
        table[index++] = decode(key, scramble(blob.substring(offset, offset + chunk)))
        offset += chunk
        if (offset < length) {
            chunk = blob[offset].code
            continue
        }
        if (lastBlob) {
            break
        }
        lastBlob = true
        blob = ""
        length = blob.length
        chunk = 5
        offset = -1
        key = 123
    }
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun scramble(str: String): CharArray {
    val chars = str.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x7c).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The masks repeat every seven characters, so index 7 uses the same mask (11) as index 0.
        val mask = when (i % 7) {
            0 -> 11
            1 -> 8
            2 -> 70
            3 -> 114
            4 -> 126
            5 -> 31
            else -> 124
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
