/*
 * Builds and reads Jackson ObjectNode values for items, credentials and artifacts. The keys come
 * from a file-level string table. toDetailedJson starts from an empty object and writes one set of
 * fields when a bundle is present and another set when it is not. writeCredentials adds a nested
 * object only for non-null credentials. readItem wraps one node field in an Artifact and keeps it
 * only when it is valid.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class JsonMapper private constructor() {

    fun newEmptyJson(artifact: Artifact) = Collections.objectOf()

    fun toJson(app: AppContext) = app.data.toDetailedJson()

    fun ItemWithDetails.toDetailedJson(): ObjectNode {
        val r = newEmptyJson(this.version)
        // The local copy lets the null check smart-cast. With a bundle present, the total size, a
        // true flag and the patch count are written; otherwise the version size and a false flag.
        val bundle = bundle
        if (bundle != null) {
            r.put(strings[7], bundle.totalSize);
            r.put(strings[11], true);
            r.put(strings[0], bundle.patches.size);
        } else {
            r.put(strings[14], version
                .size
            )
            r.put(strings[2], false)
        }
        return r
    }

    fun writeCredentials(i: Credentials?/*Nullable*/, r: ObjectNode) {
        // Null credentials leave r unchanged.
        if (i != null) r.put(
            strings[6],
            Collections.objectOf(
                *arrayOf(
                    strings[12] to true,
                    strings[1] to i.username,
                    strings[13] to i.password,
                    strings[3] to i.isSaved
                )
            )
        )
    }

    fun readItem(r: ObjectNode): Artifact? {
        val artifact = Collections.toObject(r
            .get(strings[15]))
            .let {
                Artifact(it)
            }
        // Returns null instead of an invalid artifact.
        return artifact.takeIf { q -> q.isValid() }
    }
}

/**
 * Indices up to 15 are read, which fits the 16 slots decoded below.
 */
private val strings: Array<String> = decodeStrings()

// The string table is stored in two packed segments, each entry after the first led by its length character.
@Suppress("UNCHECKED_CAST")
private fun decodeStrings(): Array<String> {
    val decoded = arrayOfNulls<String>(16)
    val next = decodeSegment("", 13, 65, decoded, 0)
    decodeSegment("", 4, 109, decoded, next)
    return decoded as Array<String>
}

private fun decodeSegment(packed: String, firstLength: Int, key: Int, into: Array<String?>, from: Int): Int {
    var index = from
    var length = firstLength
    var start = 0
    while (true) {
        into[index++] = decodeEntry(key, packed.substring(start, start + length))
        start += length
        if (start >= packed.length) return index
        length = packed[start].code
        start++
    }
}

/**
 * Same scheme as the serializer's decoder, but with this file's own masks and single-char XOR
 * value.
 */
private fun decodeEntry(key: Int, entry: String): String {
    val chars = entry.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x25).toChar()
    }
    for (position in chars.indices) {
        val mask = when (position % 7) {
            0 -> 22
            1 -> 107
            2 -> 114
            3 -> 117
            4 -> 98
            5 -> 112
            else -> 37
        }
        chars[position] = (chars[position].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}
