/*
 * Handles a request to open a URL in an IDE. It parses the URL and its query parameters, resolves
 * an optional release and platform, builds an Ide descriptor, then opens either the release
 * location or the raw URL. Descriptor and open failures are logged, shown through
 * tokenStore.showError and reported to scheduler with false, and successful opens report true. The
 * strings table, built once by the helpers below, supplies the log text, the query keys and the
 * report labels.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.StatusItem
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Coroutine that handles a request to open the given URL
 */
suspend fun UpdateManager.openUri(url: String) {
    // Requests that arrive while other work is pending are logged and dropped, not queued.
    if (hasPendingWork) {
        Logger.b(("${strings[21]}${url}"))
        return
    }
    Logger.info("${strings[2]}${url}")

    // A malformed URI is logged and shown to the user, but nothing is reported to scheduler at
    // this point.
    val uri = try {
        URI(url.trim())
    } catch (t: Throwable) {
        Logger.b(t, strings[26] + url + strings[19])
        tokenStore.showError(i18n.tr(strings[11], url))
        return
    }
    val queryParameters = parseQuery(uri)
    // A missing key yields an empty channel id, which is still passed to getPlatformForUrl.
    val channelId = queryParameters[strings[3]] ?: ""
    val associatedFileCreator = getPlatformForUrl(channelId)
    // A release is looked up only when that same key is present.
    val release = queryParameters[strings[3]]?.let { networkClient.findRelease(StatusItem(it)) }
    val releaseName: String;
    val platformVersion: String?
    if (queryParameters[strings[15]] != null) {
        releaseName = strings[8]
        platformVersion = null
    } else {
        releaseName = strings[24]
        platformVersion = release?.let { strings[12] } ?: strings[13]
    }

    val descriptor: String;
    val urlDescriptor: Ide;
    val itemDescriptor: String;
    try {
        descriptor = UpdateManager.parseDescriptor(url);
        // The custom name prefers the query value over the release name, and both may be null.
        urlDescriptor = applyCustomName(url, descriptor, queryParameters[strings[15]] ?: release?.name)
        itemDescriptor = urlDescriptor.details.itemDescriptor
    } catch (e: Throwable) {
        Logger.c(e, strings[20] + url + ' ' + e.message)
        // itemDescriptor is unassigned here, so the failure is reported under a fixed label.
        scheduler.report(strings[23], releaseName, associatedFileCreator, platformVersion, false)
        tokenStore.showError(i18n.tr(strings[14], url, e.message))
        return
    }
    val productCode = UpdateManager.parseProductCode(url)
    // A matching product code ends the request without opening or reporting.
    if(productCode == strings[5]) {
        Logger.info(strings[25])
        return
    }

    try {
        val ide = eventBus.ideFor(urlDescriptor)
        release?.also {
            ide.openLocation(it.location)
            scheduler.report(itemDescriptor, releaseName, associatedFileCreator, platformVersion, true)
        } ?: run {
            // A channel key with no platform found is treated as fatal before the URL is opened.
            if(queryParameters[strings[3]] != null && associatedFileCreator == null) {
                fatalError(strings[16])
            }

            ide.openUrl(url)
            scheduler.report(itemDescriptor, releaseName, associatedFileCreator, platformVersion,true)
        }
        Logger.info("${strings[9]}${url}")
    } catch (t: Throwable) {
        Logger.b("${strings[7]}${url}${strings[17]}${t.message}")
        tokenStore.showError(i18n.tr(strings[18], urlDescriptor.details.name, t.message))
        scheduler.report(itemDescriptor, releaseName, associatedFileCreator, platformVersion, false)
    }
}

/**
 * XOR-obfuscated string table, decoded from two blobs of length-prefixed chunks
 */
private val strings: Array<String> = run {
    // Holds 27 entries, filled in order across both blobs because index keeps running.
    val decoded = Array(27) { "" }
    var index = 0
    // each blob has its own key; the length of its first chunk is given separately
    for ((blob, key, firstLength) in listOf(Triple("", 69, '2'), Triple("", 94, 'A'))) {
        var length = firstLength.code
        var position = 0
        while (true) {
            decoded[index++] = decodeString(key, toChars(blob.substring(position, position + length)))
            position += length
            if (position >= blob.length) break
            // After the first chunk, each chunk is preceded by one character whose code is that
            // chunk's length.
            length = blob[position].code
            position++
        }
    }
    decoded
}

private fun toChars(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    // single-character chunks carry an extra mask
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x20).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key combined with one of seven constants picked by position mod 7, so
 * the mask repeats every seven chars; for example position 9 gives 9 % 7 = 2 and uses 125. The
 * array is changed in place, and the result is interned.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    val length = chars.size
    var position = 0
    while (true) {
        if (length <= position) return String(chars).intern()
        chars[position] = (chars[position].code xor (key xor when (position % 7) {
            0 -> 87
            1 -> 15
            2 -> 125
            3 -> 9
            4 -> 1
            5 -> 114
            else -> 32
        })).toChar()
        position++
    }
}
