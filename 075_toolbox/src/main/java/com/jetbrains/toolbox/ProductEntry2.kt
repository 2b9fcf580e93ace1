package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProductEntry2 : Comparable<ProductEntry2> {
    companion object {
        private val strings = decodeStrings()

        @JvmStatic
        fun propertiesOf(entry: ProductEntry2): fR {
            return entry.properties
        }

        private fun decodeStrings(): Array<String> {
            val string = mutableListOf<String>()

            decodeBlock(string, "", '\u0002', 116)
            decodeBlock(string, "", '\u0005', 73)

            return string.toTypedArray()
        }

        // A block holds entries, each preceded by its length char; the first entry's length is passed in.
        private fun decodeBlock(target: MutableList<String>, block: String, firstLength: Char, key: Int) {
            var length = firstLength.code
            var index = -1
            while (true) {
                index++
                target += decodeString(key, prepareChars(block.substring(index, index + length)))
                index += length
                if (index >= block.length) {
                    break
                }
                length = block[index].code
            }
        }

        private fun prepareChars(source: String): CharArray {
            val chars = source.toCharArray()
            if (chars.size < 2) {
                val flipped = '3'.code xor chars[0].code
                chars[0] = flipped.toChar()
            }
            return chars
        }

        @kotlin.jvm.JvmStatic
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in value.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 55
                    2 -> 22
                    3 -> 6
                    4 -> 127
                    5 -> 83
                    else -> 51
                }
                value[index] = (value[index].code xor (key xor mask)).toChar()
            }

            return String(value).intern()
        }
    }

    private val properties: fR

    constructor(itemId: ItemId, cloudLicense: String = "") {
        val properties_ = JsonUtils.buildObject()
        if (cloudLicense.isNotEmpty()) {
            properties_.a(strings[7], cloudLicense)
        } else {
            properties_.a(strings[7], itemId.summary)
        }

        properties_.a(strings[0], itemId.name)
        properties_.a(strings[4], false)
        val licenseRaw = itemId.license
        val licenseUnprotected = DecodedKeyCache.parseKey(licenseRaw)
        properties_.a(strings[16], licenseUnprotected)
        properties = properties_
    }

    constructor(appItem: AppItem, cloudLicense: String): this(appItem.source, cloudLicense) {
        properties.a(strings[17], true)
        properties.a(strings[15], appItem.isStandalone)
        properties.a(strings[3], appItem.channelId)
    }

    fun getProperties(): fR {
        return JsonUtils.buildObject(PropertiesBuilder(this))
    }

    fun isFeatured(): Boolean {
        return JsonUtils.getBoolean(properties.a(strings[4]), false)
    }

    fun getTitle(): String {
        return properties.a(strings[1]).o()
    }

    fun getDescription(): String {
        return properties.a(strings[14]).o()
    }

    private fun getSortKey(): String {
        return properties.a(strings[5]).o()
    }

    private fun isPreferred(): Boolean {
        return JsonUtils.getBoolean(properties.a(strings[19]), false)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (javaClass != other?.javaClass) {
            return false
        }
        val rhs = other as ProductEntry2
        return properties == rhs.properties
    }

    override fun compareTo(other: ProductEntry2): Int {
        return if (isFeatured() != other.isFeatured()) {
            if (isFeatured()) -1 else 1
        } else {
            if (!isFeatured()) {
                getSortKey().compareTo(other.getSortKey())
            } else if (isPreferred() != other.isPreferred()) {
                if (isPreferred()) 1 else -1
            } else {
                getSortKey().compareTo(other.getSortKey())
            }
        }
    }

    override fun hashCode(): Int {
        return properties.hashCode()
    }
}
