/*
 * Reads sections of a release JSON object into application chunks, toolbox items, named handles
 * and a string map. Every JSON key comes from the STRINGS table, which is built once when the file
 * is loaded. Chunks and toolbox items are kept only when they match the host operating system
 * reported by PlatformInfo, and only when they report themselves valid. Structural mismatches go
 * to ErrorReporter, and invalid toolbox items are logged and dropped.
 */
package com.jetbrains.toolbox

import c.b.a.ListSerializer
import c.b.e.Json
import c.b.e.JsonArray
import c.b.e.JsonObject
import c.b.e.jsonObject
import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.OperatingSystem
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.types.Handle
import org.tinylog.kotlin.Logger

// Encoded string table, decoded once when the file is loaded.
private val STRINGS: Array<String> = decodeStrings()

/**
 * The three public parse functions delegate to the private builders below.
 */
fun parseItems(myJson: JsonObject): List<NamedValue<Handle>> = parseItemList(myJson)

fun parseCapableItems(myJson: JsonObject, capabilities: DataStore): List<ToolboxItem> = parseCapableItemList(myJson, capabilities)

fun parseStringMap(myJson: JsonObject): Map<String, String> = buildStringMap(myJson)

/**
 * A missing key gives an empty list. Otherwise the whole array is decoded as Chunk values and then
 * filtered, so one malformed element fails the entire decode rather than being skipped.
 */
fun parseApplications(myJson: JsonObject): List<Chunk> {
    val json: Json = JsonValues.json()
    val element = myJson[STRINGS[9]]

    if (element != null) {
        return json.decodeFromJsonElement(ListSerializer(Chunk.serializer()), element).filter {
            return@filter isAllowedPlatform(it.operatingSystem()) && it.isValid()
        }
    } else {
        return emptyList()
    }
}

/**
 * A missing key or a non-array value gives an empty map. Entries whose name or value is null or
 * blank are skipped, and a repeated name overwrites the earlier entry.
 */
private fun buildStringMap(myJson: JsonObject): Map<String, String> {
    val valueRaw = myJson[STRINGS[14]]
    val values = valueRaw as? JsonArray ?: return mapOf()
    val dictionary = mutableMapOf<String, String>()

    values.forEach {
        val name = JsonValues.find(it)?.let { key -> JsonValues.stringValue(key) }
        val value = JsonValues.find(it)?.let { key -> JsonValues.stringValue(key) }

        if (name != null && value != null && !name.isBlank() && !value.isBlank()) {
            dictionary[name] = value
        }
    }

    return dictionary
}

/**
 * Entries without a name or with an empty name are dropped. The handle is null when its key is
 * absent, so the result can hold null values.
 */
private fun parseItemList(myJson: JsonObject): List<NamedValue<Handle>> {
    val items = myJson[STRINGS[3]] ?: return emptyList()

    if (items !is JsonArray) {
        ErrorReporter.report(STRINGS[1])
    }

    val result = mutableListOf<NamedValue<Handle>>()
    for (item in items) {
        if (item !is JsonObject) {
            ErrorReporter.report(STRINGS[15])
        }

        val name = item[STRINGS[8]]?.let { JsonValues.stringValue(it) }

        if (!name.isNullOrEmpty()) {
            val value = item[STRINGS[11]]?.let {
                JsonValues.json()
                    .decodeFromJsonElement(Handle.serializer(), it)
            }

            result.add(NamedValue(name, value))
        }
    }

    return result
}

/**
 * One key only gates whether anything is parsed, and the items themselves are read from a
 * different key.
 */
private fun parseCapableItemList(myJson: JsonObject, capabilities: DataStore): List<ToolboxItem> {
    if (!myJson.containsKey(STRINGS[19])) {
        return emptyList()
    }

    val result = mutableListOf<ToolboxItem>()

    val items = myJson[STRINGS[12]]
    if (items is JsonArray) {
        items.forEach {
            if (it !is JsonObject) {
                ErrorReporter.report(STRINGS[20])
            }

            // A missing type becomes an empty string and then goes through the same platform check
            // as any other type.
            val type = it[STRINGS[17]]?.let { elem -> JsonValues.find(elem) }?.let { key -> JsonValues.stringValue(key) } ?: ""
            if (isAllowedType(type)) {
                // Absent arguments fall back to an empty object, so resolve is always called with
                // a JsonObject.
                val arguments = it[STRINGS[7]]?.let { elem ->
                    JsonValues.find(elem)
                }?.jsonObject ?: JsonValues.emptyObject()
                // Items with a non-empty resolution result are skipped.
                val handleResolution = capabilities.resolve(arguments)
                if (handleResolution.isNotEmpty()) {
                    return@forEach
                }

                val item = JsonValues.json().decodeFromJsonElement(ToolboxItem.serializer(), it)
                if (!item.isValid()) {
                    // Invalid items are logged together with their string form and are not added
                    // to the result.
                    Logger.c(STRINGS[10] + item)
                } else {
                    result.add(item)
                }
            }
        }
    } else {
        ErrorReporter.report(STRINGS[16])
    }

    return result
}

/**
 * On Windows, Linux or macOS only the matching system passes, so a Windows chunk on Linux gives
 * false. A host that is none of the three accepts every system.
 */
private fun isAllowedPlatform(type: OperatingSystem): Boolean = when {
    PlatformInfo.instance.isWindows() && type != OperatingSystem.Windows -> false
    PlatformInfo.instance.isLinux() && type != OperatingSystem.Linux -> false
    PlatformInfo.instance.isMac() && type != OperatingSystem.MacOs -> false
    else -> true
}

/**
 * This is the same per-host rule as isAllowedPlatform, applied to type strings taken from the
 * table.
 */
private fun isAllowedType(type: String) = when {
    PlatformInfo.instance.isWindows() && type != STRINGS[21] -> false
    PlatformInfo.instance.isLinux() && type != STRINGS[6] -> false
    PlatformInfo.instance.isMac() && type != STRINGS[13] -> false
    else -> true
}

// The table is stored in two encoded parts; each entry is prefixed by its length.
private fun decodeStrings(): Array<String> {
    // There are 22 slots, and the unchecked cast at the end assumes that every slot was filled.
    val strings = arrayOfNulls<String>(22)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 5
    var key = 118
    var offset = -1
    var lastPart = false
    while (true) {
        offset++
        strings[count++] = decodeString(key, unmask(data.substring(offset, offset + chunkLength)))
        offset += chunkLength
        if (offset < length) {
            chunkLength = data[offset].code
            continue
        }
        if (lastPart) {
            break
        }
        // When the first part runs out, decoding switches once to the second part, which uses its
        // own initial length and a key of 90.
        data = ""
        length = data.length
        chunkLength = '&'.code
        offset = -1
        key = 90
        lastPart = true
    }
    @Suppress("UNCHECKED_CAST")
    return strings as Array<String>
}

/**
 * Only a one-character entry is changed here, by XOR-ing its character with 0x50; longer entries
 * are returned unchanged.
 */
private fun unmask(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x50).toChar()
    }
    return chars
}

/**
 * Each character is XOR-ed with the key combined with a mask that cycles every 7 positions. For
 * example, position 8 uses mask 32, which with key 118 gives 118 xor 32 = 86. Interning makes
 * equal entries share one instance.
 */
private fun decodeString(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
        val mask = when (i % 7) {
            0 -> 115
            1 -> 32
            2 -> 117
            3 -> 111
            4 -> 67
            5 -> 43
            else -> 80
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
