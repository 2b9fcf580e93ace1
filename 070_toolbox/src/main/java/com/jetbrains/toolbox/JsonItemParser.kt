/*
 * Turns parsed JSON objects into model lists: named entries with optional token info, plugin
 * descriptors kept by platform and feed requirements, a string map, and patch infos kept by OS and
 * completeness. Every key and message is read by index from decodeStringArray, which decodeStrings
 * fills once at file load. A missing top-level key gives an empty result, while wrongly typed
 * elements go to failWithAll.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.auth.TokenInfo
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.PatchInfo
import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.tinylog.kotlin.Logger

// Encoded lookup keys and messages, decoded once when the file is loaded.
private val decodeStringArray: Array<String> = decodeStrings()

fun parseEntryList(myJson: JsonObject): List<NamedEntry2> = parseEntries(myJson)
fun parseFeedEntries(myJson: JsonObject, capabilities: FeedRequirements): List<PluginDescriptor> = filterFeedItems(myJson, capabilities)
fun parseStringMapEntries(myJson: JsonObject): Map<String, String> = parseStringMap(myJson)

/**
 * A non-array value goes to failWithAll; otherwise each element must be an object and yields at
 * most one entry, in input order, with no duplicate check.
 */
private fun parseEntries(myJson: JsonObject): List<NamedEntry2> {
    val descriptors: List<NamedEntry2>
    val entriesElement = myJson[decodeStringArray[0]]
    if (entriesElement != null) {
        if (entriesElement !is JsonArray) {
            failWithAll(decodeStringArray[1])
        } else {
            val descriptors1 = mutableListOf<NamedEntry2>()
            for (element in entriesElement) {
                val item: JsonObject = element as? JsonObject ?: run {
                    failWithAll(decodeStringArray[2])
                }
                // A missing key, a null from stringOrNull or an empty name skips the item, and
                // listOfNotNull below then adds nothing for it.
                val name: String? = item[decodeStringArray[11]]?.let { stringOrNull(it) }
                val entry: NamedEntry2? = if (name != null && name.isNotEmpty()) {
                    val authObj = item[decodeStringArray[16]]
                    // A shape that TokenInfo cannot decode throws out of the whole parse instead
                    // of skipping the item.
                    val tokenInfo: TokenInfo? = authObj?.let { info ->
                        defaultJson().decodeFromJsonElement(TokenInfo.serializer(), info)
                    }
                    NamedEntry2(name, tokenInfo)
                } else null
                descriptors1.addAll(listOfNotNull(entry))
            }
            descriptors = descriptors1
        }
    } else {
        val entry = emptyList<NamedEntry2>()
        descriptors = entry
    }

    return descriptors
}

// An entry is allowed when it names the running OS; on any other OS every entry is allowed.
private fun isAllowedForPlatform(item: String): Boolean {
    // Each check constrains only when its OS flag is set: on Linux the Windows check yields true,
    // the item must then equal decodeStringArray[14], and the Mac check yields true again.
    val checkEx: Boolean = if (OsInfo.isWindowsOs) {
        item == decodeStringArray[4]
    } else {
        true
    }

    if (!checkEx) {
        return false
    } else {
        val exx: Boolean = if (OsInfo.isLinuxOs) {
            item == decodeStringArray[14]
        } else {
            true
        }

        if (!exx) {
            return false
        } else {
            val itmCheck: Boolean = if (OsInfo.isMacOs) {
                item == decodeStringArray[7]
            } else {
                true
            }

            return itmCheck
        }
    }
}

/**
 * Same chain as above but on the enum; with no OS flag set, every type passes.
 */
private fun isAllowedForOs(os: OperatingSystem): Boolean {
    val checkEx: Boolean = if (OsInfo.isWindowsOs) {
        os === OperatingSystem.Windows
    } else {
        true
    }

    if (!checkEx) {
        return false
    } else {
        val exx: Boolean = if (OsInfo.isLinuxOs) {
            os === OperatingSystem.Linux
        } else {
            true
        }

        if (!exx) {
            return false
        } else {
            val itmCheck: Boolean = if (OsInfo.isMacOs) {
                os === OperatingSystem.MacOs
            } else {
                true
            }

            return itmCheck
        }
    }
}

/**
 * Without the key at index 17 the result is empty; otherwise the value at index 12 must be a JSON
 * array, else failWithAll.
 */
private fun filterFeedItems(myJson: JsonObject, capabilities: FeedRequirements): List<PluginDescriptor> {
    return if (!myJson.containsKey(decodeStringArray[17])) {
        return emptyList()
    } else {
        val description = mutableListOf<PluginDescriptor>()
        val feedDataList = myJson[decodeStringArray[12]] as? JsonArray
        if (feedDataList == null) {
            failWithAll(decodeStringArray[18])
        } else {
            for (feedData in feedDataList) {
                val currentFeedData = feedData as? JsonObject ?: run {
                    failWithAll(decodeStringArray[3])
                }

                // A missing key or string becomes an empty platform string before the OS check.
                val platform: String = currentFeedData[decodeStringArray[21]]
                    ?.let { findElement(it) }
                    ?.let { stringOrNull(it) } ?: ""
                if (isAllowedForPlatform(platform)) {
                    // Shadows the outer currentFeedData with the requirements object, or with an
                    // empty object when that key is absent.
                    val currentFeedData = currentFeedData[decodeStringArray[20]]
                        ?.let { findElement(it) }
                        ?.jsonObject ?: emptyJsonObject()

                    // Only items whose requirements are all met are decoded.
                    val traitName = capabilities.resolveRequirements(currentFeedData)
                    if (traitName.isEmpty()) {
                        // The whole raw element is decoded, so a malformed item throws and ends
                        // the parse.
                        val descriptor = defaultJson().decodeFromJsonElement(PluginDescriptor.serializer(), feedData)
                        // Unusable descriptors are logged with their toString and left out.
                        if (!descriptor.isUsable) {
                            Logger.c("${decodeStringArray[15]}$descriptor")
                            continue
                        }

                        description.add(descriptor)
                    }
                }
            }

            return description
        }
    }
}

/**
 * Uses a safe cast, so a missing or non-array value gives an empty map rather than failWithAll.
 */
private fun parseStringMap(myJson: JsonObject): Map<String, String> {
    val mapArr = myJson[decodeStringArray[8]] as? JsonArray
    if (mapArr != null) {
        val map = mutableMapOf<String, String>()
        for (elementRaw in mapArr) {
            // A null key or value drops the element.
            val entry: Pair<String, String>? = findElement(elementRaw)?.let { stringOrNull(it) }?.let { key ->
                val value: String? = findElement(elementRaw)?.let { stringOrNull(it) }

                if (value == null) {
                    null
                } else {
                    key to value
                }
            }

            if (entry != null) {
                val key = entry.first
                val value = entry.second
                // Blank keys or values are dropped, and a repeated key keeps its last value.
                if (key.isNotBlank() && value.isNotBlank()) {
                    map[key] = value
                }
            }
        }
        return map
    } else {
        return emptyMap()
    }
}

/**
 * The whole value is decoded as a PatchInfo list, so malformed data throws; only complete items
 * for the running OS are kept, in order.
 */
fun parseApplications(myJson: JsonObject): List<PatchInfo> {
    val appObj = myJson[decodeStringArray[9]]
    if (appObj != null) {
        val appArr: List<PatchInfo> = defaultJson().decodeFromJsonElement(
            ListSerializer(PatchInfo.serializer()),
            appObj
        )
        val tmpArr = mutableListOf<PatchInfo>()
        for (element in appArr) {
            if (isAllowedForOs(element.type) && element.isComplete) {
                tmpArr.add(element)
            }
        }
        return tmpArr
    } else {
        return emptyList()
    }
}

private fun decodeStrings(): Array<String> {
    // The second segment starts at the index the first returned; the unchecked cast needs every
    // index read elsewhere to be written here.
    val strings = arrayOfNulls<String>(22)
    val index = decodeSegment(strings, 0, "", 5, 85)
    decodeSegment(strings, index, "", 7, 23)
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

// Each chunk is followed by a char holding the length of the next chunk.
private fun decodeSegment(target: Array<String?>, start: Int, encoded: String, firstLength: Int, key: Int): Int {
    var index = start
    var chunkLength = firstLength
    // Starting at -1 and incrementing before each read makes the first chunk start at 0 and each
    // later one just past its length char: with firstLength 5, the chunk is chars 0 to 4, the
    // length char is 5 and the next chunk starts at 6.
    var offset = -1
    while (true) {
        offset++
        target[index++] = decodeString(key, toXorChars(encoded.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset >= encoded.length) {
            return index
        }
        chunkLength = encoded[offset].code
    }
}

private fun toXorChars(s: String): CharArray {
    val cs = s.toCharArray()
    // Only one-char chunks get an extra fixed XOR.
    if (cs.size < 2) {
        cs[0] = cs[0].code.xor(93).toChar()
    }
    return cs
}

private fun decodeString(i: Int, cs: CharArray): String {
    val length = cs.size
    var i2 = 0
    while (true) {
        if (i2 >= length) {
            return String(cs).intern()
        }
        val c1 = cs[i2]
        // Each char is XORed in place with the key mixed with a value picked by its position
        // modulo 7, so the pattern repeats every seven chars; the result is interned.
        cs[i2] = c1.code.xor(
            i.xor(
                if (i2 % 7 == 0) {
                    34
                } else if (i2 % 7 == 1) {
                    75
                } else if (i2 % 7 == 2) {
                    34
                } else if (i2 % 7 == 3) {
                    1
                } else if (i2 % 7 == 4) {
                    13
                } else if (i2 % 7 == 5) {
                    62
                } else {
                    93
                }
            )
        ).toChar()
        i2++
    }
}
