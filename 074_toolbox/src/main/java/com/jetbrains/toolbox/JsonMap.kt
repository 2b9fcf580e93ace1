/*
 * Serializes each AccessToken2 in the map through the shared JsonHelpers.json instance and
 * collects the results into one JsonObject under the map's keys. BuildFlags.mask decides whether
 * more than one entry is written. A private module-level string is built when the file loads by
 * passing a char array through two XOR helpers.
 */
package com.jetbrains.toolbox

import c.b.e.JsonObject
import c.b.e.JsonObjectBuilder
import com.jetbrains.toolbox.model.AccessToken2

private val parameterName = decodeString(88, toXorChars(""))

fun Map<String, AccessToken2>.toJsonObject(): JsonObject {
    val m = BuildFlags.mask
    val builder: JsonObjectBuilder = JsonObjectBuilder()
    // Entries are visited in the map's own iteration order, so with a zero mask the entry written
    // depends on that order.
    for ((key: String, token: AccessToken2) in this) {
        builder.put(
            key,
            JsonHelpers.json.encodeToJsonElement(AccessToken2.serializer(), token)
        )
        // a zero mask stops after the first entry
        if (m == 0) break
    }
    return builder.build()
}

/**
 * Only a one-char input is changed: its char is XOR-ed with 'U'. Longer input passes through as
 * is.
 */
private fun toXorChars(s: String): CharArray {
    val chars = s.toCharArray()
    if (chars.size < 2) chars[0] = (chars[0].code xor 'U'.code).toChar()
    return chars
}

/**
 * Each char is XOR-ed with i combined with a key picked by position modulo 7. For example,
 * position 8 gives 8 % 7 = 1, so key 112 is used, and with i = 88 the char is XOR-ed with 88 xor
 * 112 = 40. The result is interned.
 */
private fun decodeString(i: Int, cs: CharArray): String {
    var i3 = cs.size
    var i2 = 0
    while (i3 > i2) {
        cs[i2] = (cs[i2].code xor (i xor when (i2 % 7) {
            0 -> 8
            1 -> 112
            2 -> 75
            3 -> 120
            4 -> 57
            5 -> 23
            else -> 85
        })).toChar()
        i2++
    }
    return String(cs).intern()
}
