package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.AuthToken
import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.EventContext
import com.jetbrains.toolbox.serialization.UpdateInfo
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.b.VX

// String table, decoded once from its encoded form.
private val strings: Array<String> = decodeStrings()

/**
 * Parses a JSON object into a [Map] of key-value pairs.
 *
 * @param json The JSON object to parse.
 * @return A [Map] containing the parsed key-value pairs.
 */
private fun parseStringMap(json: JsonObject): Map<String, String> {
    val mapJson = json.get(strings[9])
    if (mapJson is JsonArray) {
        val parsed = mutableMapOf<String, String>()
        for (item in mapJson) {
            val key = item.findPath()?.getString()
            val value = item.findPath()?.getString()
            if (key.isNullOrBlank() || value.isNullOrBlank()) {
                continue
            }
            parsed[key] = value
        }
        return parsed
    }
    return emptyMap()
}

/**
 * Parses a JSON object into a list of [FeedRequest] objects.
 *
 * @param json The JSON object to parse.
 * @return A list of [FeedRequest] objects.
 */
private fun parseItems(json: JsonObject): List<FeedRequest> {
    val itemsJson = json.get(strings[16]) ?: return emptyList()
    if (itemsJson !is JsonArray) {
        parsingError(strings[15])
    }
    val items = mutableListOf<FeedRequest>()
    for (item in itemsJson) {
        // Entries that are not objects are reported as parsing errors,
        // entries without a URL are skipped.
        val potentialItem = (item as? JsonObject ?: parsingError(strings[3])).run {
            val url = get(strings[10])?.getString()
            if (url.isNullOrEmpty()) {
                return@run null
            }

            FeedRequest(
                url,
                get(strings[12])?.run {
                    lenientJson.decodeFromJsonElement(AuthToken.serializer(), this)
                }
            )
        }
        potentialItem?.let { items += it }
    }
    return items
}

/**
 * Checks if a given platform is supported by the current operating system.
 *
 * @param platform The platform to check.
 * @return `true` if the platform is supported, `false` otherwise.
 */
private fun isSupported(platform: String): Boolean {
    return when {
        OperatingSystem.isWindows && platform != strings[17] -> false
        OperatingSystem.isLinux && platform != strings[5] -> false
        OperatingSystem.isMac && platform != strings[2] -> false
        else -> true
    }
}

/**
 * Checks if the given operating system is supported based on the current platform information.
 *
 * @param os The operating system to check.
 * @return `true` if the operating system is supported, `false` otherwise.
 */
private fun isSupportedOs(os: EventContext): Boolean {
    return when {
        OperatingSystem.isWindows && os != EventContext.Windows -> false
        OperatingSystem.isLinux && os != EventContext.Linux -> false
        OperatingSystem.isMac && os != EventContext.MacOs -> false
        else -> true
    }
}

/**
 * Parses a JSON object into a list of [AppManifest] objects.
 *
 * @param json The JSON object to parse.
 * @param requirements A [CapabilityMap] containing capability requirements.
 * @return A list of [AppManifest] objects.
 */
private fun parseCapableItems(
    json: JsonObject,
    requirements: CapabilityMap,
): List<AppManifest> {
    // Nothing is read unless this field is present
    if (!json.containsKey(strings[20])) {
        return emptyList()
    }

    // If the received item matches proper constraints, push it to the found items.
    val appManifest = mutableListOf<AppManifest>()

    // If field exists and is an array, iterate over items otherwise report a parsing error
    (json.get(strings[18]) as? JsonArray)?.let { items ->
        for (item in items) {
            if (item is JsonObject) {
                // Only parse items which match the current platform
                val platform = item.get(strings[8])?.findPath()?.getString() ?: ""
                if (!isSupported(platform)) {
                    continue
                }

                // If one of the requirements is unmet, skip the current item
                val requirementsMap =
                    item.get(strings[21])?.findPath()?.jsonObject ?: emptyObject
                if (requirements.filterRequirements(requirementsMap).isNotEmpty()) {
                    continue
                }

                lenientJson.decodeFromJsonElement(AppManifest.serializer(), item).run {
                    // Valid items are added to the list of found items, invalid ones are only logged
                    if (this.isValid()) {
                        appManifest.add(this)
                    } else {
                        VX.d(strings[19] + this)
                    }
                }
            } else {
                parsingError(strings[6])
            }
        }
    } ?: parsingError(strings[7])
    return appManifest
}

/**
 * Parses a JSON object into a list of [UpdateInfo] objects.
 *
 * @param json The JSON object to parse.
 * @return A list of [UpdateInfo] objects.
 */
fun parseApplications(json: JsonObject): List<UpdateInfo> {
    val applicationArray = json.get(strings[11])?.let {
        lenientJson.decodeFromJsonElement(
            ListSerializer(UpdateInfo.serializer()),
            it
        )
    } ?: return emptyList()
    return applicationArray.filter { isSupportedOs(it.channel) && it.isValid() }
}

/**
 * Reads the list of [FeedRequest] objects from the given JSON object.
 *
 * @param json The JSON object to read from.
 * @return A list of [FeedRequest] objects.
 */
fun readItems(json: JsonObject): List<FeedRequest> {
    return parseItems(json)
}

/**
 * Reads the list of [AppManifest] objects from the given JSON object and capability map.
 *
 * @param json The JSON object to read from.
 * @param capabilities The capability map.
 * @return A list of [AppManifest] objects.
 */
fun readCapableItems(json: JsonObject, capabilities: CapabilityMap): List<AppManifest> {
    return parseCapableItems(json, capabilities)
}

/**
 * Reads a string map from the given JSON object.
 *
 * @param json The JSON object to read from.
 * @return A map of string key-value pairs.
 */
fun readStringMap(json: JsonObject): Map<String, String> {
    return parseStringMap(json)
}

private fun decodeStrings(): Array<String> {
    val result = Array(22) { "" }
    var index = 0
    var source = ""
    var length = source.length
    var chunkLength = 12
    var position = -1
    var key = 83
    var lastPart = false
    while (true) {
        position++
        result[index++] =
            xorDecode(key, flipSingleChar(source.substring(position, position + chunkLength)))
        position += chunkLength
        if (position < length) {
            chunkLength = source[position].code
            continue
        }
        if (lastPart) {
            return result
        }
        // The second part of the table has its own source and key
        source = ""
        length = source.length
        chunkLength = 7
        position = -1
        key = 73
        lastPart = true
    }
}

private fun flipSingleChar(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x5f).toChar()
    }
    return chars
}

private fun xorDecode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 52
            1 -> 64
            2 -> 91
            3 -> 14
            4 -> 90
            5 -> 19
            else -> 95
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
