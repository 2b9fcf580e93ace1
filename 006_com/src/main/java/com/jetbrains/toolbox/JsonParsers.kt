/*
 * Reads a feed JSON object into four results: enabled patches for the current platform, feed
 * locations with optional settings, releases and a string-to-string map. The keys it looks up come
 * from a string table built once when the file class loads. Products are filtered by their
 * OperatingSystem value after decoding. Releases are screened by their OS string and their
 * requirements before any deserialization. Structurally wrong input, such as a non-array or
 * non-object where one is expected, is passed to ErrorReporter.fail.
 */
package com.jetbrains.toolbox

import c.b.a.ListSerializer
import c.b.e.JsonArray
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.model.FeedItem2
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.Patch
import com.jetbrains.toolbox.settings.Settings
import org.tinylog.kotlin.Logger

// string table, decoded once when the file class is loaded
private val strings: Array<String> = decodeStrings()

@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(22)
    var index = 0
    var source = ""
    var length = "".length
    var chunkLength = 35
    var offset = -1
    var key = 102
    var secondPart = false
    while (true) {
        offset++
        val chunk = source.substring(offset, offset + chunkLength)
        decoded[index++] = xorDecode(key, decodeChars(chunk))
        offset += chunkLength
        if (offset < length) {
            chunkLength = source[offset].code
            continue
        }
        if (secondPart) {
            break
        }
        // the table continues in a second encoded block
        source = ""
        length = "".length
        chunkLength = 5
        offset = -1
        key = 90
        secondPart = true
    }
    return decoded as Array<String>
}

private fun decodeChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) {
        cs[0] = (cs[0].code xor 0x51).toChar()
    }
    return cs
}

private fun xorDecode(key: Int, cs: CharArray): String {
    for (i in cs.indices) {
        val mask = when (i % 7) {
            0 -> 92
            1 -> 35
            2 -> 27
            3 -> 3
            4 -> 92
            5 -> 6
            else -> 81
        }
        cs[i] = (cs[i].code xor (key xor mask)).toChar()
    }
    // The result is interned, so equal decoded strings share one instance.
    return String(cs).intern()
}


/**
 * A missing key yields an empty list; otherwise the whole array is decoded first, and only then is
 * it narrowed to enabled patches for this platform.
 */
fun readProducts(myJson: JsonObject): List<Patch> {
    return myJson[strings[17]]?.let {
        JsonUtils.json().decodeFromJsonElement(ListSerializer(Patch.serializer()), it)
            // keep only enabled entries for the current platform
            .filter { patch -> patch.os.matchesCurrentPlatform() && patch.isEnabled }
    } ?: listOf()
}

fun readOptions(myJson: JsonObject): List<FeedLocation> {
    return myJson.parseOptions()
}

fun readApplications(
    myJson: JsonObject,
    capabilities: CapabilityRegistry
): List<FeedItem2> {
    return myJson.parseReleases(capabilities)
}

fun readStringMap(myJson: JsonObject): Map<String, String> {
    return myJson.parseMap()
}

private fun JsonObject.parseOptions(): List<FeedLocation> {
    // A missing key gives an empty list, while a value that is not an array is handed to
    // ErrorReporter.fail.
    val optionsJson = this[strings[16]] ?: return listOf()
    if (optionsJson !is JsonArray) {
        ErrorReporter.fail(strings[0])
    }
    // Each element must be an object. Elements whose strings[12] value gives no non-empty string
    // become null and are dropped by filterNotNull. Settings are decoded only when the strings[2]
    // key is present, and are null otherwise.
    return optionsJson.map { s ->
        if (s !is JsonObject) {
            ErrorReporter.fail(strings[13])
        }
        (s[strings[12]]?.let(JsonUtils::stringOrNull)?.takeUnless { it.isEmpty() }?.let { omUrl ->
            val settings = if (s.containsKey(strings[2])) {
                JsonUtils.json().decodeFromJsonElement(Settings.serializer(), s[strings[2]]!!)
            } else null
            FeedLocation(omUrl, settings)
        })
    }.filterNotNull()

}

private fun JsonObject.parseMap(): Map<String, String> {
    return (get(strings[15]) as? JsonArray)?.mapNotNull {
        val key = JsonUtils.find(it)?.let(JsonUtils::stringOrNull)
        val value = JsonUtils.find(it)?.let(JsonUtils::stringOrNull)
        // Pairs with a missing or blank key or value are skipped. A missing or non-array field
        // gives an empty map, and with duplicate keys toMap keeps the last pair.
        if (key == null || value == null || key.isBlank() || value.isBlank()) {
            return@mapNotNull null
        }
        key to value
    }?.toMap() ?: mapOf()
}


private fun JsonObject.parseReleases(capabilities: CapabilityRegistry): List<FeedItem2> {
    // Without the strings[9] key there are no releases. The array itself is read from strings[19],
    // and if that is missing or not an array, ErrorReporter.fail is called.
    if (!containsKey(strings[9])) {
        return listOf()
    }

    return (get(strings[19]) as? JsonArray)?.mapNotNull {
        if (it !is JsonObject) {
            ErrorReporter.fail(strings[14])
        }

        // A missing OS value is treated as an empty string.
        val os = (it[strings[6]]?.let(JsonUtils::find)?.let(JsonUtils::stringOrNull) ?: "")

        // do not waste time deserializing for the other platforms
        if (!os.matchesPlatformName()) {
            return@mapNotNull null
        }

        val reqs = it[strings[7]]?.let(JsonUtils::find)?.jsonObject ?: JsonUtils.emptyObject()
        // A release is kept only when filterByRequirements returns an empty result for its
        // requirements. The requirements default to an empty object when absent.
        if (!capabilities.filterByRequirements(reqs).isEmpty()) {
            return@mapNotNull null
        }

        val release = JsonUtils.json().decodeFromJsonElement(FeedItem2.serializer(), it)
        // Invalid releases are logged and skipped rather than stopping the whole parse.
        if (!release.isValid) {
            Logger.c(strings[3] + release)
            return@mapNotNull null
        }

        release
    } ?: ErrorReporter.fail(strings[21])
}


/**
 * On Windows, Linux or Mac the name must equal that platform's entry in the string table. On any
 * other system every name passes.
 */
private fun String.matchesPlatformName(): Boolean {
    return when {
        SystemInfo.isWindows() && this != strings[4] -> {
            false
        }

        SystemInfo.isLinux() && this != strings[5] -> {
            false
        }

        SystemInfo.isMac() && this != strings[11] -> {
            false
        }

        else -> {
            true
        }
    }
}

/**
 * Mirrors matchesPlatformName for the enum. On a system that is none of the three, patches for any
 * OperatingSystem pass.
 */
private fun OperatingSystem.matchesCurrentPlatform(): Boolean {
    return when {
        SystemInfo.isWindows() && this != OperatingSystem.Windows -> {
            false
        }

        SystemInfo.isLinux() && this != OperatingSystem.Linux -> {
            false
        }

        SystemInfo.isMac() && this != OperatingSystem.MacOs -> {
            false
        }

        else -> {
            true
        }
    }
}
