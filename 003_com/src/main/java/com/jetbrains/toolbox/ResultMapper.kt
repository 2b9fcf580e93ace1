/*
 * Builds ReleaseFilter values from a product, an installed app's settings or a config node.
 * fromArtifact delegates to fromAccount, which passes the name and build info with no version
 * number and no items. fromNode reads a nested object, requires it to be present and its name
 * non-empty, and keeps each version only when positive.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ResultMapper private constructor() {

    fun fromAccount(product: ProductInfo2): ReleaseFilter =
        ReleaseFilter(product.name, product.buildInfo, null, emptyList())

    fun fromArtifact(app: InstalledApp): ReleaseFilter =
        fromAccount(app.settings)

    fun fromNode(node: fR): ReleaseFilter {
        val config = node.a(strings[7]).asObject()

        // A null or missing object, or an empty name below, goes to fail before any version is
        // read.
        if (config.isNullOrMissing()) fail(strings[0])
        val name = config.a(strings[1]).stringValue()

        if (name.isEmpty()) fail(strings[5])

        val version = Version(config.a(strings[6]).asObject())

        // A non-positive version becomes null rather than being passed through.
        val validVersion = version.takeIf { value -> value.isPositive() }

        val versionNumber = VersionNumber(config.a(strings[4]).asObject())

        val validVersionNumber = versionNumber.takeIf { value -> value.isPositive() }

        val items = config.a(strings[2]).asArray()
        return ReleaseFilter(
            name,
            validVersion, validVersionNumber,
            items.map { item -> item.t() })
    }

    companion object {
        private val strings: Array<String> = decodeTable()

        // Builds the string table from two length-prefixed, XOR-masked segments.
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(): Array<String> {
            val table = arrayOfNulls<String>(10)
            // The second segment continues at the slot the first returned; the cast assumes all 10
            // slots are filled.
            val count = decodeSegment("", 22, 29, table, 0)
            decodeSegment("", 4, 31, table, count)
            return table as Array<String>
        }

        // Each entry after the first is preceded by a char holding its length.
        private fun decodeSegment(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                table[count++] = decode(key, mask(data.substring(index, index + length)))
                index += length
                if (index >= data.length) return count
                length = data[index].code
                index++
            }
        }

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-char entries get this extra mask.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5f).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 118
                    1 -> 4
                    2 -> 124
                    3 -> 3
                    4 -> 21
                    5 -> 91
                    else -> 95
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
