/*
 * Builds and reads fR values for packages, installations and prompt options. New objects come from
 * JsonHelper, and keys come from a decoded table of 16 strings. toJsonObject starts from
 * createJsonObject and makes further json.a calls depending on whether the installation has a
 * resolution and whether ProductDescriptor.getCachedInts() is null. writeFields nests one object
 * into an existing fR. readModel turns one entry back into a PackageInfo.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import kotlin.r9

class ModelConverter private constructor() {
    fun createJsonObject(packageInfo: PackageInfo): fR {
        return JsonHelper.createObject()
    }

    fun fromRequest(descriptor: ProductDescriptor): fR {
        with(descriptor) {
            // The descriptor's raw package data goes through the same path as a direct
            // PackageInfo.
            return createJsonObject(getRaw())
        }
    }

    fun toJsonObject(installation: Installation): fR {
        val cachedInts = ProductDescriptor.getCachedInts()

        var json: fR
        var hasBegun = false
        val item = installation.getPackageInfo()
        json = createJsonObject(item)
        val subRef = installation.getResolution()

        // There are three cases of json.a calls. A resolution with cachedInts non-null passes the
        // id, true and the item count. A resolution with cachedInts null adds the size and false
        // after those. No resolution passes only the size and false.
        if (subRef != null) {
            with(subRef) {
                json.a(strings[12], getId())
                hasBegun = true
                json.a(strings[4], hasBegun)
                // The number of items is passed, not the items themselves.
                json.a(strings[8], getItems().size)
                if (cachedInts != null) return json
            }
        }
        json.a(strings[3], item.getSize())
        hasBegun = false
        json.a(strings[10], hasBegun)
        return json
    }

    fun writeFields(option: PromptOption?, json: fR) {
        // A null option leaves json untouched.
        if (option != null) {
            json.a(
                strings[6], JsonHelper.createObject(
                    r9.a(strings[1], true),
                    r9.a(strings[15], option.getId()),
                    r9.a(strings[0], option.getTitle()),
                    r9.a(strings[5], option.isCancelable())
                )
            )
        }
    }

    fun readModel(json: fR): PackageInfo? {
        val asObject = JsonHelper.asObject(json.a(strings[11]))
        val packageInfo = PackageInfo(asObject)

        // An entry that fails isValid yields null, so callers must handle a missing model.
        return if (!packageInfo.isValid()) null else packageInfo
    }

    companion object {
        // Decoded from two length-prefixed blobs, each with its own key
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            // The table has 16 entries. The first blob opens with an 8-char piece under mask 44,
            // and the second with a 6-char piece under mask 39. Each later piece's length is read
            // from the char before it.
            val result = arrayOfNulls<String>(16)
            var count = 0
            var encrypted = ""
            var length = 8
            var mask = 44
            var startOffset = 0
            var secondPart = false
            while (true) {
                result[count++] = decryptString(mask, toXorChars(encrypted.substr(startOffset, length)))
                startOffset += length
                if (startOffset < encrypted.length) {
                    length = encrypted[startOffset].code
                    startOffset++
                } else if (!secondPart) {
                    secondPart = true
                    encrypted = ""
                    length = 6
                    mask = 39
                    startOffset = 0
                } else {
                    break
                }
            }
            result as Array<String>
        }

        private fun decryptString(key: Int, chars: CharArray): String {
            chars.indices.forEach { i ->
                val l = key xor when (i % 7) {
                    0 -> 65
                    1 -> 62
                    2 -> 9
                    3 -> 39
                    4 -> 24
                    5 -> 103
                    else -> 21
                }
                chars[i] = (chars[i].code xor l).toChar()
            }
            return String(chars).intern()
        }

        private fun String.substr(start: Int, len: Int): String = substring(start, start + len)

        private fun toXorChars(value: String): CharArray {
            return value.toCharArray().also {
                if (it.size < 2) {
                    val mask = 21
                    it[0] = (it[0].code xor mask).toChar()
                }
            }
        }
    }
}
