/*
 * Builds fR objects describing a product release, an installed app or an update entry, and reads a
 * ProductDescriptor back out of one. Every encode path starts from encodeState's object and adds
 * fields keyed by entries from the companion's string table. writeAuth adds a nested object only
 * when a prompt is given. decode returns null unless the extracted descriptor passes isValid.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class RecordCodec private constructor() {
    /**
     * The object returned here is what encode and encodeRecord add their fields to.
     */
    public fun encodeState(state: ProductDescriptor): fR {
        return objectOf()
    }

    public fun encode(app: InstalledApp): fR {
        // An installed app is encoded through its manifest.
        return this.encodeState(app.getManifest())
    }

    public fun encodeRecord(entry: UpdateEntry): fR {
        val release: ProductDescriptor = entry.release
        val builder: fR = this.encodeState(release)
        val patches: UpdatePatches? = entry.patches

        // With patches, the record gets the patches' total size, a true flag and the number of
        // patch entries (two patches give 2). Without patches, it gets the release size and a
        // false flag.
        if (patches != null) {
            builder.a(strings[12], patches.totalSize())
            builder.a(strings[1], true)
            builder.a(strings[8], patches.entries.size)
        } else {
            builder.a(strings[9], release.size)
            builder.a(strings[15], false)
        }
        return builder
    }

    public fun writeAuth(prompt: UserPrompt?, builder: fR) {
        // A null prompt leaves the builder unchanged. Otherwise a nested object holds a true flag
        // and the prompt's id, title and cancelable value.
        if (prompt != null) {
            builder.a(strings[13], objectOf(
                strings[3] to true,
                strings[14] to prompt.promptId,
                strings[7] to prompt.promptTitle,
                strings[0] to prompt.getCancelable()
            ))
        }
    }

    public fun decode(builder: fR): ProductDescriptor? {
        // The field under strings[6] goes through asObjectOrNew before it is wrapped. An invalid
        // descriptor yields null rather than a partial result.
        val manifest: ProductDescriptor = ProductDescriptor(asObjectOrNew(builder.a(strings[6])))
        return if (manifest.isValid()) manifest else null
    }

    // ---- Static companion ----
    companion object {
        private val strings: Array<String>

        init {
            // Unpacks the encoded string table; every entry after the first carries its length as a prefix char
            val table = arrayOfNulls<String>(16)
            var count = 0
            var packed = ""
            // Two passes with keys 33 and 107 fill all sixteen keys used by the encode methods.
            var chunk = 10
            var pos = -1
            while (true) {
                pos++
                table[count++] = decode(33, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= packed.length) break
                chunk = packed[pos].code
            }
            packed = ""
            chunk = 11
            pos = -1
            while (true) {
                pos++
                table[count++] = decode(107, toChars(packed.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= packed.length) break
                chunk = packed[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Single-character chunks get an extra XOR with 0x6c.
                chars[0] = (chars[0].code xor 0x6c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask for each character is key xor salt, with the salt cycling every seven
                // indices.
                val salt = when (index % 7) {
                    0 -> 9
                    1 -> 109
                    2 -> 7
                    3 -> 119
                    4 -> 127
                    5 -> 7
                    else -> 108
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
