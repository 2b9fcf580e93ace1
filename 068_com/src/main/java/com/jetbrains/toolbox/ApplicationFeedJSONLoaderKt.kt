/*
 * Reads sections of a JSON feed document into Kotlin values: string properties, feed locations
 * with optional authenticators, remote feed items and remote patches. Every JSON key is looked up
 * in the strings table, which decodeStrings fills once by XOR-decoding packed entries. Each loader
 * fetches ApplicationHandler.loopBreakFlags() first; when that is non-null, its loop stops early.
 * Feed items and patches are filtered by the running OS through acceptOS and by
 * Capabilities.checkCompatibilityIssues before or after jsonx decodes them.
 */
@file:JvmName("ApplicationFeedJSONLoaderKt")

package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.Authenticator
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

/**
 * Built once at class initialization; every lookup below indexes into it, so indices must stay
 * below the 24 slots decodeStrings fills.
 */
private val strings: Array<String> = decodeStrings()

// Two packed blocks, each entry preceded by a character holding its length.
private fun decodeStrings(): Array<String> {
    val result = arrayOfNulls<String>(24)
    var count = 0
    var packed = ""
    var length = packed.length
    // The first block's first entry is 35 characters long ('#'.code); each later length is read
    // from the character that follows the previous entry.
    var size = '#'.code
    // Starts at -1 so the loop's index++ lands on position 0; afterwards the same increment steps
    // past each length character.
    var index = -1
    var key = 83
    var secondBlock = false
    while (true) {
        index++
        result[count++] = decode(key, toChars(packed.substring(index, index + size)))
        index += size
        if (index < length) {
            // For example, a length character with code 10 makes the next entry the 10 characters
            // after it.
            size = packed[index].code
            continue
        }
        if (secondBlock) {
            break
        }
        // The second block restarts with a fixed first length of 7 and key 18 instead of 83.
        secondBlock = true
        packed = ""
        length = packed.length
        size = 7
        index = -1
        key = 18
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

private fun toChars(s: String): CharArray {
    val chars = s.toCharArray()
    // Single-character entries get an extra XOR with 0x24 before the shared decode step.
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x24).toChar()
    }
    return chars
}

private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        // The mask cycles by position modulo 7 and is combined with the key, e.g. position 0 with
        // key 83 gives 83 xor 55 = 100.
        val mask = when (i % 7) {
            0 -> 55
            1 -> 97
            2 -> 76
            3 -> 34
            4 -> 7
            5 -> 123
            else -> 36
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning makes equal decoded strings share one instance.
    return String(chars).intern()
}

fun loadProperties(myJson: JsonObject): Map<String, String> {
    // when set, the loop stops after its first pass
    var breakFlags = ApplicationHandler.loopBreakFlags()
    // A missing or non-array value yields an empty map rather than an error.
    val jsonObject = myJson[strings[23]] as? JsonArray ?: return emptyMap()
    val props = mutableMapOf<String, String>()
    for (element in jsonObject) {
        val key = element.get(strings[11])?.asText() ?: continue
        val value = element.get(strings[7])?.asText() ?: continue
        // Blank keys or values are skipped, and a later duplicate key overwrites an earlier one.
        if (key.isBlank() || value.isBlank()) continue
        props[key] = value
        if (breakFlags != null) {
            break
        }
    }

    return props
}

fun loadFeeds(myJson: JsonObject): List<FeedLocation> {
    var breakFlags = ApplicationHandler.loopBreakFlags()
    val elements = myJson[strings[2]] ?: return emptyList()

    if (elements !is JsonArray) {
        // errorResult never returns normally, which is what lets elements be iterated as a
        // JsonArray below.
        errorResult(strings[0])
    }

    val feeds = mutableListOf<FeedLocation>()
    for (element in elements) {
        if (element !is JsonObject) {
            errorResult(strings[9])
        }

        val baseUrl = element[strings[10]]?.asText()
        // Entries with a missing or empty base URL are dropped; the authenticator is optional and
        // decoded only when present.
        val location = if (!baseUrl.isNullOrEmpty()) {
            val authenticatorDto = element[strings[5]]
            val authenticator: Authenticator? = authenticatorDto?.let {
                jsonx.decodeFromJsonElement(Authenticator.serializer(), it)
            }
            FeedLocation(baseUrl, authenticator)
        } else {
            null
        }
        if (location != null) {
            feeds.add(location)
        }
        // Stops after the first element whether or not it produced a location.
        if (breakFlags != null) {
            break
        }
    }
    return feeds
}

private fun acceptOS(os: String): Boolean {
    return when {
        // On Windows, Linux or Mac only the exact matching name passes; on any other platform
        // every value is accepted.
        OS.isWindows() && os != strings[19] -> false
        OS.isLinux() && os != strings[18] -> false
        OS.isMac() && os != strings[20] -> false
        else -> true
    }
}

private fun acceptOS(os: RemoteOs): Boolean {
    return when {
        OS.isWindows() && os != RemoteOs.Windows -> false
        OS.isLinux() && os != RemoteOs.Linux -> false
        OS.isMac() && os != RemoteOs.MacOs -> false
        else -> true
    }
}

fun loadRemoteFeedItems(
    myJson: JsonObject,
    capabilities: Capabilities
): List<RemoteFeedItem> {
    var breakFlags = ApplicationHandler.loopBreakFlags()
    // The list is read only when the key at index 6 is present.
    if (!myJson.containsKey(strings[6])) {
        return emptyList()
    }
    val feedItems = mutableListOf<RemoteFeedItem>()
    val channels = myJson[strings[12]] as? JsonArray
        ?: errorResult(strings[1])

    for (element in channels) {
        if (element !is JsonObject) {
            errorResult(strings[15])
        }

        // A missing OS becomes an empty string, which acceptOS rejects on the three recognised
        // platforms.
        val itemOS = element[strings[22]]?.get(strings[8])?.asText() ?: ""
        if (!acceptOS(itemOS)) continue // what abot parameters?

        val versionI = element[strings[17]]
        // A missing version payload is checked as an empty object.
        val versionPayload = versionI
            ?.get(strings[13])
            ?.jsonObject
            ?: JsonObject(emptyMap())

        // Incompatible channels are skipped before the full decode is attempted.
        val incompatibilities = capabilities.checkCompatibilityIssues(versionPayload)
        if (incompatibilities.isNotEmpty()) continue

        val remoteFeedItem = jsonx.decodeFromJsonElement(
            RemoteFeedItem.serializer(),
            element
        )

        // Invalid items are logged and normally skipped; with breakFlags set they are still added
        // and the loop ends.
        if (!remoteFeedItem.isValid()) {
            Logger.error(strings[16] + remoteFeedItem)
            if (breakFlags == null) {
                continue
            }
        }
        feedItems.add(remoteFeedItem)
        if (breakFlags != null) {
            break
        }
    }
    return feedItems
}

fun loadRemotePatches(
    myJson: JsonObject,
    capabilities: Capabilities
): List<RemotePatchItem> {

    var breakFlags = ApplicationHandler.loopBreakFlags()
    val patches = myJson[strings[21]] as? JsonArray ?: return emptyList()

    val patchList = mutableListOf<RemotePatchItem>()
    for (patch in patches) {
        val compatibility = capabilities
            .checkCompatibilityIssues(
                patch.get(strings[3])?.jsonObject ?: JsonObject(emptyMap())
            )
        if (compatibility.isNotEmpty()) continue

        val remotePatch =
            jsonx.decodeFromJsonElement(RemotePatchItem.serializer(), patch)

        // The OS is checked only after decoding because it is read from the typed RemoteOs field;
        // the loop stops after the first patch it keeps when breakFlags is set.
        if (!acceptOS(remotePatch.os) || !remotePatch.isValid()) continue
        patchList.add(remotePatch)
        if (breakFlags != null) {
            break
        }
    }
    return patchList
}
