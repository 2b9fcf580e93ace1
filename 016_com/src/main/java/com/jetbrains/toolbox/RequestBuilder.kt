/*
 * Builds a JSON object (fR) describing an environment for an extension of type typeName. It holds
 * two boolean flags, optional string fields taken from AppContext.lastId and NameBuilder, and a
 * nested object built from ConflictFinder groups. In that nested object, each group becomes an
 * array of manifest identifiers. validate performs no checks. Field names and the type name come
 * from a companion string table decoded on first use.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class RequestBuilder(
    private val context: AppContext,
    private val nameResolver: NameBuilder,
    private val dataProvider: ConflictFinder,
) : Extension {
    override val typeName: String
        get() = strings[9]

    override fun buildRequest(env: EnvUtils): fR? {
        // lastId is read once, so the presence flag and the optional field reflect the same value.
        val lastId = context.lastId

        // basic info
        val objectBuilder = jsonObjectOf(
            strings[7] to (env.isInstalled && env.manifest.latestRelease != null),
            strings[1] to (lastId != null),
        )

        // optional fields
        listOf(
            strings[10] to lastId,
            strings[11] to nameResolver.buildFullName(env),
            strings[0] to nameResolver.resolveName(env),
        ).forEach { (key, maybeName) ->
            maybeName?.let { objectBuilder.a(key, it) }
        }

        val excludesObject = newJsonObject()
        val groupedResults = dataProvider.groupByKey(env)
        // Each group's manifest identifiers are converted to JSON elements in group order and
        // wrapped in one array.
        groupedResults.forEach { (key, items) ->
            val array = items.map { it.manifest.identifier }.map(::toJsonElement)
            excludesObject.c(key, toJsonArray(array))
        }
        // The nested object is attached even when ConflictFinder returns no groups.
        objectBuilder.a(strings[12], excludesObject)

        return objectBuilder
    }

    /**
     * Any JSON is accepted without inspection.
     */
    override fun validate(json: fR, env: EnvUtils) {}

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its encoded blocks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(13)
            // Thirteen slots are filled by two blocks.
            val next = decodeBlock("", 15, 84, result, 0)
            decodeBlock("", 22, 85, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeBlock(data: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = decrypt(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun decrypt(key: Int, chars: CharArray) : String {
            return buildString {
                String(chars).forEachIndexed { index, char ->
                    val uniqueKey = when (index % 7) {
                        // With key 84, position 0 XORs each char with 84 xor 6 = 82.
                        0 -> 6
                        1 -> 33
                        2 -> 98
                        3 -> 61
                        4 -> 110
                        5 -> 72
                        else -> 14
                    }
                    append((char.code xor (key xor uniqueKey)).toChar())
                }
            }.intern()
        }

        private fun decodeChars(data: String): CharArray {
            val chars = data.toCharArray()
            // A single-char entry is first XORed with 0xe.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0xe).toChar()
            return chars
        }
    }
}
