/*
 * Converts install, shortcut and JSON inputs into serialization types. toDisplayItem and
 * toProgressState map nullable inputs one to one and return null for null. parseFeedItem reads one
 * field of a JSON object, decodes it leniently into an AppManifest and keeps it only when valid.
 * That field's name comes from a table unpacked once when the object is initialized.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ProgressState
import com.jetbrains.toolbox.serialization.TimedFeedItem

object ItemMappers {
    @JvmStatic fun toDisplayItem(item: InstallInfo?): TimedFeedItem? {
        if (null == item) return null
        val entry = item.entry
        val manifest = item.appManifest
        return TimedFeedItem(
            manifest,
            if (entry != null) entry.displayName else manifest.packageInfo.name,
        )
    }

    @JvmStatic fun toProgressState(progress: ShortcutEntry?): ProgressState? {
        if (null == progress) return null
        // The first argument is always true; name, value and enabled flag are copied from the
        // shortcut entry.
        return ProgressState(true, progress.name, progress.value, progress.isEnabled)
    }

    @JvmStatic fun parseFeedItem(obj: JsonObject): AppManifest? {
        // A missing or non-object field still goes through asObjectOrEmpty before lenient
        // decoding. A decoded manifest that fails isValid yields null.
        val parsed: AppManifest = lenientJson.decodeFromJsonElement(AppManifest.serializer(), asObjectOrEmpty(obj.get(strings[1])))
        return if (parsed.isValid) parsed else null
    }

    // Unpacks a length-prefixed segment into the lookup table
    private val strings: Array<String> = run {
        // The table holds two entries from one segment: the first slice size is fixed, and each
        // later size is read from the char after the previous slice.
        val result = arrayOfNulls<String>(2)
        var count = 0
        val source = ""
        val length = source.length
        var size = 3
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeString(40, decodeChars(source.substring(pos, pos + size)))
            pos += size
            if (pos >= length) break
            size = source[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    @Suppress("NOTHING_TO_INLINE") private inline fun decodeChars(toDecode: String): CharArray {
        val chars = toDecode.toCharArray()
        // Only a one-char input is changed, XORed with 113; each char is then XORed with 40 XOR a
        // value cycling every 7 indices.
        if (1 < chars.size) {
            return chars
        }
        chars[0] = chars[0].code.xor(113).toChar()
        return chars
    }

    @Suppress("NOTHING_TO_INLINE") private inline fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val c = chars[index]
            val k1 = when (index % 7) {
                0 -> 110
                1 -> 123
                2 -> 29
                3 -> 127
                4 -> 91
                5 -> 80
                else -> 113
            }
            chars[index] = c.code.xor(key.xor(k1)).toChar()
        }
        return String(chars).intern()
    }
}
