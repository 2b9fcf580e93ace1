/*
 * Turns a feed JSON object into lists of FeedItem and Artifact2 records. It keeps only entries
 * whose requirements pass a CapabilityChecker and whose operating system matches the running
 * platform. Keys and error messages come from the strings table, which decodeStrings fills once at
 * load through prepareChunk and decodeChunk. Each parser reads a JsonArray under one key, decodes
 * elements with the json instance and reports malformed input through ErrorReporter.throwWrapped.
 */
package com.jetbrains.toolbox

import c.b.e.JsonArray
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.token.TokenData
import org.tinylog.kotlin.Logger

/**
 * Filled when the file is initialized, before any parser runs; every lookup below indexes into it,
 * so indexes 0 through 23 must be present.
 */
private val strings: Array<String> = decodeStrings()

/**
 * Returns an empty map when the key is absent or its value is not a JsonArray; pairs with a blank
 * side are dropped, and a repeated key overwrites the earlier value but keeps its first position
 * in the LinkedHashMap.
 */
private fun parseStringMap(myJson: JsonObject): Map<String, String> {
    val flag = BuildFlags.continueFlag()
    val entries = myJson[strings[6]] as? JsonArray ?: return emptyMap()
    val raw = LinkedHashMap<String, String>()
    for (element in entries) {
        val firstRaw = element.getNestedElement()?.getStringOrDefault()
        if (firstRaw != null) {
            val firstTranslation = element.getNestedElement()?.getStringOrDefault()
            if (firstTranslation != null && !firstRaw.isBlank() && !firstTranslation.isBlank()) {
                raw += firstRaw to firstTranslation
            }
        }
        if (flag == 0) {
            break
        }
    }
    return raw
}

/**
 * A missing key yields an empty list, but a present value that is not an array, or an element that
 * is not an object, raises through ErrorReporter.throwWrapped.
 */
private fun parseEntries(myJson: JsonObject): List<NamedValue> {
    val flag = BuildFlags.continueFlag()
    val entries = myJson[strings[11]] ?: return emptyList()
    if (entries !is JsonArray) {
        ErrorReporter.throwWrapped(strings[8])
    }
    val appItemBuilder = ArrayList<NamedValue>()
    for (element in entries) {
        if (element !is JsonObject) {
            ErrorReporter.throwWrapped(strings[19])
        }
        val label = element[strings[17]]?.getStringOrDefault()
        // Elements with a null or empty label are skipped; the token is null when its key is
        // absent and is otherwise decoded as TokenData.
        val entry = if (!label.isNullOrEmpty()) {
            val token = element[strings[18]]?.let { json.decodeFromJsonElement(TokenData.serializer(), it) }
            NamedValue(label, token)
        } else {
            null
        }
        if (entry != null) {
            appItemBuilder.add(entry)
        }
        if (flag == 0) {
            break
        }
    }
    return appItemBuilder
}

/**
 * On Windows, Linux and macOS the os string must equal that platform's table entry; on any other
 * platform every value is accepted, including the empty default.
 */
private fun isApplicable(os: String): Boolean {
    if (AppEnvironment.isWindows() && os != strings[7]) {
        return false
    } else if (AppEnvironment.isLinux() && os != strings[13]) {
        return false
    } else {
        return !AppEnvironment.isMac() || os == strings[10]
    }
}

/**
 * Applies the same rule as isApplicable, but against the OperatingSystem enum.
 */
private fun isPlatformMatch(os: OperatingSystem): Boolean {
    if (AppEnvironment.isWindows() && os != OperatingSystem.Windows) {
        return false
    } else if (AppEnvironment.isLinux() && os != OperatingSystem.Linux) {
        return false
    } else {
        return !AppEnvironment.isMac() || os == OperatingSystem.MacOs
    }
}

/**
 * Returns empty when the marker key is missing, but once that key is present a missing or
 * non-array item list throws.
 */
private fun parseItemsFor(myJson: JsonObject, capabilities: CapabilityChecker): List<FeedItem> {
    // Unlike the other parsers, this one uses breakFlag: when it is nonzero, invalid items are
    // kept too and the loop stops after the first element.
    val flag = BuildFlags.breakFlag()
    if (!myJson.containsKey(strings[22])) {
        return emptyList()
    }
    val items = ArrayList<FeedItem>()
    val entries = myJson[strings[2]] as? JsonArray ?: ErrorReporter.throwWrapped(strings[21])
    for (element in entries) {
        if (element !is JsonObject) {
            ErrorReporter.throwWrapped(strings[16])
        }
        // A missing os value becomes an empty string, which fails isApplicable on Windows, Linux
        // or macOS.
        val os = element[strings[3]]?.getNestedElement()?.getStringOrDefault() ?: ""

        if (isApplicable(os)) {
            val requirements = element[strings[23]]?.getNestedElement()?.jsonObject
                ?: getEmptyObject()
            // Only elements for which matchRequirements returns an empty result are decoded; a
            // missing requirements object is checked as an empty one.
            if (capabilities.matchRequirements(requirements).isEmpty()) {
                val item: FeedItem = json.decodeFromJsonElement(FeedItem.serializer(), element)
                if (!item.isValid) {
                    Logger.c(strings[9] + item)
                    if (flag != 0) {
                        items.add(item)
                    }
                } else {
                    items.add(item)
                }
            }
        }
        if (flag != 0) {
            break
        }
    }
    return items
}

/**
 * A missing or non-array key gives an empty list. Requirements are checked before decoding, and
 * the decoded artifact must then match the platform and be enabled. When continueFlag() is zero,
 * only the first element is examined.
 */
fun parseArtifacts(myJson: JsonObject, capabilities: CapabilityChecker): List<Artifact2> {
    val flag = BuildFlags.continueFlag()
    val entries = myJson[strings[4]] as? JsonArray ?: return emptyList()
    val artifacts = ArrayList<Artifact2>()
    for (element in entries) {
        val requirements = element.getNestedElement()?.jsonObject ?: JsonObject(emptyMap())
        if (capabilities.matchRequirements(requirements).isEmpty()) {
            val artifact: Artifact2 = json.decodeFromJsonElement(Artifact2.serializer(), element)
            if (isPlatformMatch(artifact.os) && artifact.isEnabled) {
                artifacts.add(artifact)
            }
        }
        if (flag == 0) {
            break
        }
    }
    return artifacts
}

// Builds the string table from two encoded sections; each chunk is prefixed by its length.
private fun decodeStrings(): Array<String> {
    // The 24 slots match the highest index used, strings[23]; the unchecked cast at the end relies
    // on every slot being filled.
    val result = arrayOfNulls<String>(24)
    var count = 0
    var source = ""
    var length = "".length
    var chunkLength = 12
    var index = -1
    var key = 64
    var lastSection = false
    while (true) {
        index++
        result[count++] = decodeChunk(key, prepareChunk(source.substring(index, index + chunkLength)))
        index += chunkLength
        if (index < length) {
            chunkLength = source[index].code
            continue
        }
        if (lastSection) {
            break
        }
        // Once the first section runs out, the second is decoded with its own starting chunk
        // length and key, and lastSection ends the loop after it.
        lastSection = true
        source = ""
        length = "".length
        chunkLength = 7
        index = -1
        key = 99
    }
    @Suppress("UNCHECKED_CAST")
    return result as Array<String>
}

/**
 * A one-character chunk gets an extra xor with 0x6e before the shared decoding step; longer chunks
 * pass through unchanged.
 */
private fun prepareChunk(chunk: String): CharArray {
    val chars = chunk.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x6e).toChar()
    }
    return chars
}

/**
 * Each character is xored with the key combined with a mask that cycles through seven values by
 * position, and the result is interned.
 */
private fun decodeChunk(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 48
            1 -> 73
            2 -> 59
            3 -> 27
            4 -> 82
            5 -> 67
            else -> 110
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
