/*
 * Builds InstalledApp instances from ProductDescriptor objects, either by wrapping an existing
 * descriptor or by assembling one from defaults plus a few values. Those values are stored under
 * keys from a 17-entry table decoded when the companion initializes. createSimple and createLocal
 * both go through build and differ in which arguments fill which slot, whether an install location
 * is passed, and the boolean flag. directory and subFile append fixed table entries to a given
 * path.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.util.Comparator

class ItemFactory private constructor() {
    val comparator: Comparator<InstalledApp>
        get() = InstalledApp.comparator

    fun tryCreate(descriptor: ProductDescriptor): InstalledApp? {
        // An incomplete result is discarded, so callers get null rather than a partial app.
        val actual = InstalledApp(descriptor)
        return if (!actual.isComplete) null else actual
    }

    fun createSimple(
        defaults: fR,
        displayName: String,
        productCode: String,
        installLocation: String?,
    ): InstalledApp {
        // displayName fills both of the first two slots, and productCode lands in the third, the
        // one stored under strings[10]; the flag is true.
        return build(defaults, displayName, displayName, productCode, installLocation, true)
    }

    fun createLocal(
        defaults: fR,
        name: String,
        dataDirectory: String,
        linkDirectory: String,
    ): InstalledApp {
        // No install location is passed here, and the flag is false.
        return build(defaults, name, dataDirectory, linkDirectory, null, false)
    }

    fun directory(path: String): File = File(path, strings[3])

    fun subFile(parent: File): File = File(parent, strings[13])

    companion object {
        private fun build(
            defaults: fR, displayName: String, dataDirectory: String, linkDirectory: String,
            installLocation: String?, isSimple: Boolean,
        ): InstalledApp {
            // Values go to the object returned by NodeUtils.asObjectCopy, not to defaults itself.
            val b = NodeUtils.asObjectCopy(defaults)
            // Only an existing path is replaced by File.path, which normalizes separators (for
            // example, a//b/ becomes a/b); a missing path is stored exactly as given.
            b.a(strings[6], File(displayName).exists().let { if (it) File(displayName).path else displayName })
            b.a(strings[1], File(dataDirectory).exists().let { if (it) File(dataDirectory).path else dataDirectory })

            b.a(strings[10], linkDirectory)
            b.a(strings[11], isSimple)
            // The entry under strings[16] is set only when a location was supplied, which only
            // createSimple can do.
            if (installLocation != null) b.a(strings[16], installLocation)
            return InstalledApp(ProductDescriptor(b))
        }

        // Two packed segments, each decoded with its own key.
        private val strings: Array<String> = Array(17) { "" }.also { table ->
            val next = unpack(table, 0, "", '\u0007', 58)
            // The second segment starts where the first stopped and uses key 51 instead of 58.
            unpack(table, next, "", '\b', 51)
        }

        // Fills the table from a length-prefixed packed string and returns the next free index.
        private fun unpack(table: Array<String>, start: Int, packed: String, firstLength: Char, key: Int): Int {
            var index = start
            var length = firstLength.code
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(key, mask(packed.substring(offset, offset + length)))
                offset += length
                if (offset >= packed.length) {
                    return index
                }
                length = packed[offset].code
            }
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char pieces get an extra xor with 0x58 before decode runs.
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val salt = when (position % 7) {
                    0 -> 49
                    1 -> 57
                    2 -> 30
                    3 -> 69
                    4 -> 99
                    5 -> 96
                    else -> 88
                }
                // For key 58 at position 0 the salt is 49, so the mask is 58 xor 49, which is 11.
                chars[position] = (chars[position].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
