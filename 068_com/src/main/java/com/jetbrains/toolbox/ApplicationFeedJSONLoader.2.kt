/*
 * Reads the application feed JSON into a property map and a list of remote patches. It looks up
 * its JSON keys and OS names in a string table that is filled once, when the file's top-level
 * values are first used. loadProperties and loadRemotePatches each read an array stored under one
 * key of the feed, skip entries that fail their checks, and keep the rest in feed order. A patch
 * is kept only if it passes the capabilities compatibility check, matches the running OS and is
 * valid. In both loaders a non-null iteration guard stops the loop after the first kept entry.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteOs
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.asText
import com.jetbrains.toolbox.datamodel.get
import com.jetbrains.toolbox.datamodel.jsonx
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

// Masked string table holding the JSON keys and OS names used below
private val decodedStrings: Array<String> = decodeStringTable()

/**
 * Fills the ten slots from two segments; the second call starts at the index the first one
 * returned, so the order of the calls fixes which slot each string lands in.
 */
private fun decodeStringTable(): Array<String> {
	val strings = arrayOfNulls<String>(10)
	val next = decodeSegment("", '\u0007', 64, strings, 0)
	decodeSegment("", '\n', 6, strings, next)
	@Suppress("UNCHECKED_CAST")
	return strings as Array<String>
}

// Each entry after the first is prefixed by one char holding its length
private fun decodeSegment(data: String, firstLength: Char, key: Int, out: Array<String?>, start: Int): Int {
	// Reads entries back to back, using firstLength for the first one, and returns the next free
	// slot in out.
	var index = start
	var length = firstLength.code
	var position = 0
	while (true) {
		out[index++] = decode(key, unmask(data.substring(position, position + length)))
		position += length
		// The loop ends only when position reaches the end of data, so the last entry must end
		// exactly at the end of the string.
		if (position >= data.length) {
			return index
		}
		length = data[position].code
		position++
	}
}

private fun unmask(value: String): CharArray {
	val chars = value.toCharArray()
	if (chars.size < 2) {
		chars[0] = (chars[0].code xor 0x3d).toChar()
	}
	return chars
}

/**
 * XORs each char with key xor a mask that cycles every seven positions, then interns the result;
 * for example, index 8 uses mask 25 because 8 % 7 = 1.
 */
private fun decode(key: Int, chars: CharArray): String {
	for (index in chars.indices) {
		val mask = when (index % 7) {
			0 -> 100
			1 -> 25
			2 -> 101
			3 -> 25
			4 -> 2
			5 -> 19
			else -> 61
		}
		chars[index] = (chars[index].code xor (key xor mask)).toChar()
	}
	return String(chars).intern()
}

/**
 * Entries that lack either field or have blank text are skipped, and a missing or non-array field
 * gives an empty map. A repeated key keeps the later value but stays at its first position in the
 * LinkedHashMap.
 */
internal fun loadProperties(myJson: JsonObject): Map<String, String> {
	val guard = ApplicationManagerImpl.iterationGuard()
	val properties = myJson.get(decodedStrings[8]) as? JsonArray ?: return emptyMap()
	val result = LinkedHashMap<String, String>()

	for (jsonElement in properties) {
		val key = jsonElement.get(decodedStrings[7])?.asText() ?: continue

		val value = jsonElement.get(decodedStrings[1])?.asText() ?: continue

		if (!key.isBlank() && !value.isBlank()) {
			val entry = key to value
			result.put(entry.first, entry.second)
			// With a non-null guard, only the first accepted pair is returned.
			if (guard != null) {
				break
			}
		}
	}

	return result
}

/**
 * On Windows, Linux or macOS only the matching string passes; on any other OS every string passes.
 */
private fun acceptOS(os: String): Boolean {
	if (OS.isWindows() && os != decodedStrings[6]) {
		return false
	} else if (OS.isLinux() && os != decodedStrings[4]) {
		return false
	} else {
		return !OS.isMac() || os == decodedStrings[5]
	}
}

/**
 * Applies the same rule as the string overload, checked against RemoteOs values.
 */
private fun acceptOS(os: RemoteOs): Boolean {
	if (OS.isWindows() && os != RemoteOs.Windows) {
		return false
	} else if (OS.isLinux() && os != RemoteOs.Linux) {
		return false
	} else {
		return !OS.isMac() || os == RemoteOs.MacOs
	}
}

fun loadRemotePatches(myJson: JsonObject, capabilities: Capabilities): List<RemotePatchItem> {
	val guard = ApplicationManagerImpl.iterationGuard()
	val elements = myJson.get(decodedStrings[0]) as? JsonArray ?: return emptyList()
	val result = ArrayList<RemotePatchItem>()

	for (element in elements) {
		// A missing issue object is checked as an empty one.
		val issue = element.get(decodedStrings[3])?.jsonObject ?: JsonObject(emptyMap())

		// An entry is decoded only when the compatibility check reports no issues.
		if (capabilities.checkCompatibilityIssues(issue).isEmpty()) {
			// If the element does not fit the serializer, an exception is thrown and ends the
			// whole load.
			val patch = jsonx.decodeFromJsonElement(RemotePatchItem.Companion.serializer(), element)
			if (!acceptOS(patch.os) || !patch.isValid()) {
				continue
			}

			result.add(patch)
			if (guard != null) {
				break
			}
		} else {
			continue
		}
	}

	return result
}
