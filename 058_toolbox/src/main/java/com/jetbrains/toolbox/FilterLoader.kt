/*
 * Reads lists of ProductConfig, PackageInfo and plain names out of an fR object, looking up every
 * key in a string table that is decoded once when the object is first used. readItems and
 * readEntries walk an array, keep only elements whose platform text fits the current operating
 * system according to matchesPlatform, and build a model for each one. An invalid model is logged
 * through W7 and passed to fail. readNames collects the text of one field from each array element.
 * All three loops read Guard.getCachedInts() first and stop after the first element when it is
 * null.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR
import org.tinylog.a.W7

object FilterLoader {
    private val strings: Array<String> = decodeStrings()

    // Decodes the encoded string table in two parts with different keys.
    private fun decodeStrings(): Array<String> {
        val strings = arrayOfNulls<String>(23)
        var stringsIndex = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 7
        var offset = -1
        var key = 110
        var lastPart = false
        while (true) {
            offset++
            val chunk = encoded.substring(offset, offset + chunkLength).toCharArray()
            if (chunk.size < 2) {
                chunk[0] = (chunk[0].code xor 9).toChar()
            }
            for (index in chunk.indices) {
                val mask = when (index % 7) {
                    0 -> 64
                    1 -> 112
                    2 -> 14
                    3 -> 44
                    4 -> 77
                    5 -> 107
                    else -> 9
                }
                // The scheme matches the single-part tables, but the key is 110 for the first part
                // and 82 for the second, so the mask is combined with the key of the part being
                // read.
                chunk[index] = (chunk[index].code xor (key xor mask)).toChar()
            }
            strings[stringsIndex++] = String(chunk).intern()
            offset += chunkLength
            if (offset < length) {
                chunkLength = encoded[offset].code
                continue
            }
            if (lastPart) {
                break
            }
            // When the first part runs out, the loop restarts on the second part with a fresh
            // offset, chunk length 0x19 and key 82; lastPart makes the next time the data runs out
            // end the loop.
            encoded = ""
            length = encoded.length
            chunkLength = 0x19
            offset = -1
            key = 82
            lastPart = true
        }
        @Suppress("UNCHECKED_CAST")
        return strings as Array<String>
    }

    /**
     * Returns the text of the strings[14] field of each element in the strings[9] array and skips
     * elements where that field or its text is null. A missing array gives an empty list, while a
     * present value that is not fQ goes to fail.
     */
    private fun readNames(json: fR): List<String> {
        val cachedInts: IntArray? = Guard.getCachedInts()
        val node = json.a(strings[9])
        if (node != null) {
            val array = if (node is fQ) node else fail(strings[18])
            val result: MutableList<String> = ArrayList<String>()
            for (element in array) {
                if (element !is fR) {
                    fail(strings[5])
                }
                val value = element.a(strings[14])
                if (value != null) {
                    val text = value.t()
                    if (text != null) {
                        result.add(text)
                    }
                }
                if (cachedInts == null) {
                    break
                }
            }
            return result
        } else {
            return emptyList()
        }
    }

    /**
     * Unlike readNames, this tests for presence with d(strings[8]) and then reads the array under
     * a different key, strings[20], so a present strings[8] with no fQ at strings[20] reaches
     * fail.
     */
    private fun readEntries(
        json: fR): List<PackageInfo> {
        val cachedInts: IntArray? = Guard.getCachedInts()
        if (!json.d(strings[8])) {
            return emptyList()
        }
        val result: MutableList<PackageInfo> = ArrayList<PackageInfo>()
        val array = json.a(strings[20]) as? fQ
        val array2: fQ = if (array != null) array else fail(strings[3])
        for (element in array2) {
            if (element !is fR) {
                fail(strings[2])
            }
            // The platform text sits in the strings[19] field nested inside the element's
            // strings[7] field; a missing value becomes an empty string, which matchesPlatform
            // rejects on any host where one OS check is true, unless that OS's table entry is
            // itself empty.
            val str = element.a(strings[7]).a(strings[19])?.t() ?: ""
            val matches = matchesPlatform(str)
            if (matches) {
                val entryInfo = PackageInfo(element)
                if (!entryInfo.isValid()) {
                    W7.i.d("" + strings[1] + entryInfo)
                    fail(strings[21])
                }
                result.add(entryInfo)
            }
            if (cachedInts == null) {
                break
            }
        }
        return result
    }

    /**
     * Rejects str only when an OS check is true and str differs from that OS's entry. For example,
     * on Linux "x" passes the Windows check, fails against strings[10] and returns false. On a
     * host where all three checks are false, every str returns true.
     */
    private fun matchesPlatform(str: String): Boolean {
        val isWindows = Charsets.Companion.isWindows()
        if (isWindows && str != strings[0]) {
            return false
        }
        val isLinux = Charsets.Companion.isLinux()
        if (isLinux && str != strings[10]) {
            return false
        }
        val isMac = Charsets.Companion.isMac()
        return !isMac || str == strings[22]
    }

    /**
     * If strings[16] is absent the result is empty; otherwise the value under strings[15] must be
     * fQ or fail is called. Each element's platform comes from its strings[11] field and defaults
     * to an empty string.
     */
    fun readItems(json: fR): List<ProductConfig> {
        val intArray: IntArray? = Guard.getCachedInts()
        val result: MutableList<ProductConfig> = ArrayList<ProductConfig>()
        if (!json.d(strings[16])) {
            return emptyList()
        }
        val node = json.a(strings[15])
        val array = if (node is fQ) node else fail(strings[17])
        for (element in array) {
            if (element !is fR) {
                fail(strings[13])
            }
            val value = element.a(strings[11])
            val platform: String = value?.t() ?: ""
            if (matchesPlatform(platform)) {
                val productConfig: ProductConfig = ProductConfig(element)
                // An element that passed the platform check but is not valid is logged with its
                // string form and handed to fail rather than being skipped.
                if (!productConfig.isValid()) {
                    W7.i.d("" + strings[6] + productConfig)
                    fail(strings[12])
                }
                result.add(productConfig)
            }
            if (intArray == null) {
                break
            }
        }
        return result
    }

    /**
     * Delegates straight to readNames, just as parseEntries below delegates to readEntries.
     */
    fun parseNames(json: fR): List<String> {
        return readNames(json)
    }

    fun parseEntries(json: fR): List<PackageInfo> {
        return readEntries(json)
    }
}
