/*
 * Serializer for InstallConfig with ten elements, indices 0 to 9, each matched by a child
 * serializer in childSerializers. serialize wraps InstallConfig.writeSelf between opening and
 * ending a structure on the encoder. deserialize keeps one local per element and a seen mask in
 * which bit n means element n was read. It passes the mask and all values to the InstallConfig
 * constructor that takes seen first. The descriptor, built in init from a decoded string table,
 * names the ten elements in index order.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.G9
import c.b.c.Hb
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Hy
import c.b.d.Il

object ItemSerializer5 : HJ<InstallConfig> {
    private val strings: Array<String>
    override val descriptor: GB
    
    override fun typeParametersSerializers(): Array<Gj<*>> {
        return HK.a(this)
    }
    
    override fun serialize(encoder: Hf, value: InstallConfig) {
        val desc = descriptor
        val output: Hb = encoder.b(desc)
        InstallConfig.writeSelf(value, output, desc)
        output.a(desc)
    }
    
    override fun deserialize(decoder: Hd): InstallConfig {
        val desc = descriptor
        var seen = 0
        // The key steers the loop below: when it is non-null each index reads one element and
        // continues; when it is null, reads fall through to every later element.
        val key = AppDescriptor.getKey()
        
        var appInfo: UpdateFilter? = null
        // The booleans stay false and the other locals stay null when their element is never read.
        var installAutomatically = false
        var customName: String? = null
        var shellScriptName: String? = null
        var runAsAdministrator = false
        var entries: List<Any>? = null
        var afterInstall: Map<Any?, Any?>? = null
        var beforeUninstall: Map<Any?, Any?>? = null
        var options: BuildInfo? = null
        var activeApplication: NameList? = null
        val input: G9 = decoder.e(desc)
        decoding@ do {
            // Sequential path: all ten elements are read in index order and seen is set to all
            // bits; with a key, the index loop is then skipped.
            if (input.b()) {
                appInfo = input.a<UpdateFilter>(desc, 0, ResponseSerializer) as UpdateFilter?
                installAutomatically = input.a(desc, 1)
                // The two-argument input.a calls read the booleans at elements 1 and 4, and
                // input.b with Il.b reads the two strings.
                customName = input.b(desc, 2, Il.b) as String?
                shellScriptName = input.b(desc, 3, Il.b) as String?
                runAsAdministrator = input.a(desc, 4)
                entries = input.a(desc, 5, Hj(ItemSerializer4)) as List<Any>?
                afterInstall = input.a(desc, 6, Hy(Il.b, ToggleSerializer.instance)) as Map<Any?, Any?>?
                beforeUninstall = input.a(desc, 7, Hy(Il.b, ToggleSerializer.instance)) as Map<Any?, Any?>?
                options = input.b(desc, 8, BuildInfoSerializer) as BuildInfo?
                activeApplication = input.b(desc, 9, NameListSerializer) as NameList?
                seen = Integer.MAX_VALUE
                if (key != null) {
                    break@decoding
                }
            }
            while (true) {
                val index = input.b(desc)
                if (index == -1) {
                    break
                }
                // -1 is handled above, so every other index outside 0..9 throws bo.
                if (index < 0 || index > 9) {
                    throw bo(index)
                }
                // Without a key, every field from the decoded index on is read before the loop ends.
                if (index <= 0) {
                    appInfo = input.a<UpdateFilter>(desc, 0, ResponseSerializer, appInfo) as UpdateFilter?
                    seen = seen or 1
                    // With a key, continue returns to fetch the next index, so each pass reads
                    // only the element that was named.
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 1) {
                    installAutomatically = input.a(desc, 1)
                    seen = seen or 2
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 2) {
                    customName = input.b(desc, 2, Il.b, customName) as String?
                    seen = seen or 4
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 3) {
                    shellScriptName = input.b(desc, 3, Il.b, shellScriptName) as String?
                    seen = seen or 8
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 4) {
                    runAsAdministrator = input.a(desc, 4)
                    seen = seen or 16
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 5) {
                    // Element 5 is a list whose items use ItemSerializer4.
                    entries = input.a(desc, 5, Hj(ItemSerializer4), entries) as List<Any>?
                    seen = seen or 32
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 6) {
                    // Elements 6 and 7 use the same map shape: Il.b keys with
                    // ToggleSerializer.instance values.
                    afterInstall =
                        input.a(desc, 6, Hy(Il.b, ToggleSerializer.instance), afterInstall) as Map<Any?, Any?>?
                    seen = seen or 64
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 7) {
                    beforeUninstall = input.a(
                        desc,
                        7,
                        Hy(Il.b, ToggleSerializer.instance),
                        beforeUninstall
                    ) as Map<Any?, Any?>?
                    seen = seen or 128
                    if (key != null) {
                        continue
                    }
                }
                if (index <= 8) {
                    options = input.b(desc, 8, BuildInfoSerializer, options) as BuildInfo?
                    seen = seen or 256
                    if (key != null) {
                        continue
                    }
                }
                // Reached for index 9 or by fall-through; for example, index 7 with a null key
                // reads 7, 8 and 9, adds 128 + 256 + 512 = 896 to seen, and then the break below
                // ends the loop.
                activeApplication =
                    input.b(desc, 9, NameListSerializer, activeApplication) as NameList?
                seen = seen or 512
                if (key == null) {
                    break
                }
            }
        } while (false)
        // The structure is ended before the object is built, on every path that does not throw.
        input.a(desc)
        // seen comes first so the constructor can tell which values were read; the trailing null
        // fills the marker parameter.
        return InstallConfig(
            seen,
            appInfo,
            installAutomatically,
            customName,
            shellScriptName,
            runAsAdministrator,
            entries,
            afterInstall,
            beforeUninstall,
            options,
            activeApplication,
            null
        )
    }
    
    override fun childSerializers(): Array<Gj<*>> {
        // The order must match the element indices. Elements 1 and 4 use HD.b, and elements 2, 3,
        // 8 and 9 wrap their serializer in Gx.a, matching the input.b reads in deserialize.
        return arrayOf(
            ResponseSerializer,
            HD.b as Gj<Any?>,
            Gx.a(Il.b) as Gj<Any?>,
            Gx.a(Il.b) as Gj<Any?>,
            HD.b as Gj<Any?>,
            Hj(ItemSerializer4) as Gj<Any?>,
            Hy(Il.b, ToggleSerializer.instance) as Gj<Any?>,
            Hy(Il.b, ToggleSerializer.instance) as Gj<Any?>,
            Gx.a(BuildInfoSerializer) as Gj<Any?>,
            Gx.a(NameListSerializer) as Gj<Any?>
        )
    }
    
    /**
     * Decodes the length-prefixed segments of [block] into [target], starting at [start].
     * Returns the next free index of [target].
     */
    private fun decodeBlock(block: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
        var next = start
        var length = firstLength.code
        var cursor = -1
        while (true) {
            cursor++
            target[next++] = decode(key, toMaskedChars(block.substring(cursor, cursor + length)))
            cursor += length
            if (cursor >= block.length) {
                return next
            }
            length = block[cursor].code
        }
    }
    
    private fun toMaskedChars(segment: String): CharArray {
        val chars = segment.toCharArray()
        // A one-char segment gets an extra XOR with 0x4a, a constant specific to this serializer.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4a).toChar()
        }
        return chars
    }
    
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Per-position masks repeat every 7 chars; index 10 uses 12 because 10 % 7 = 3.
            val mask = when (index % 7) {
                0 -> 31
                1 -> 69
                2 -> 25
                3 -> 12
                4 -> 75
                5 -> 17
                else -> 74
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
    
    init {
        // Fourteen slots are filled by two blocks; the second starts at the count the first
        // returned.
        val decoded = arrayOfNulls<String>(14)
        val count = decodeBlock("", '\u0007', 58, decoded, 0)
        decodeBlock("", '\u0007', 98, decoded, count)
        strings = decoded as Array<String>
        
        // The descriptor is named by strings[7] with 10 elements. The calls below add names in
        // index order, so strings[8] names element 0 and strings[11] names element 9, each with
        // flag true.
        val builder = H5(strings[7], this, 10)
        builder.a(strings[8], true)
        builder.a(strings[9], true)
        builder.a(strings[1], true)
        builder.a(strings[3], true)
        builder.a(strings[2], true)
        builder.a(strings[5], true)
        builder.a(strings[4], true)
        builder.a(strings[13], true)
        builder.a(strings[6], true)
        builder.a(strings[11], true)
        descriptor = builder
    }
}
