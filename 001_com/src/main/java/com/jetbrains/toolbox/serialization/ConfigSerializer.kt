/*
 * Converts ProductDescriptor2 to and from an eleven-element form. serialize lets
 * ProductDescriptor2.write emit the fields between opening the output and calling
 * output.a(descriptor). deserialize fills eleven locals, either in one fixed pass or by looping
 * over the indices the input reports, setting one bit per element in seen. It then hands the mask
 * and the values to ProductDescriptor2's seen-mask constructor. Nested values go through
 * ProjectSettingsSerializer, IdeaPathsSerializer and RemoteConfigSerializer, and the init block
 * decodes a fifteen-entry string table before building descriptor from it.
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
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Hj
import c.b.d.Il

object ConfigSerializer : HJ<ProductDescriptor2> {
    override val descriptor: GB

    /**
     * Lists eleven entries in element index order. The string elements use plain Il.b, and Hj
     * wraps Il.b at index 4 and ProjectSettingsSerializer at index 7, with IdeaPathsSerializer at
     * index 8. Gx.a wraps the entries at 6 and 10, which are the two elements deserialize reads
     * into nullable types. Changing an entry here requires the matching change in deserialize.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf<Gj<*>>(
            Il.b,
            Il.b,
            Il.b,
            Il.b,
            Hj(Il.b),
            Il.b,
            Gx.a(Il.b),
            Hj(ProjectSettingsSerializer),
            IdeaPathsSerializer,
            Il.b,
            Gx.a(RemoteConfigSerializer)
        )
    }

    override fun b(): Array<Gj<*>> {
        return HK.a(this)
    }

    override fun serialize(encoder: Hf, value: ProductDescriptor2) {
        val output: Hb = encoder.b(descriptor)
        ProductDescriptor2.write(value, output, descriptor)
        output.a(descriptor)
    }

    /**
     * Every local starts null and seen starts at zero. A local stays null, with its bit clear,
     * unless its index is read.
     */
    override fun deserialize(decoder: Hd): ProductDescriptor2 {
        var seen = 0
        var productCode: String? = null
        var productName: String? = null
        var vmOptionsContent: String? = null
        var userVmOptionsPath: String? = null
        var incompatibleVmOptions: List<String>? = null
        var shellScriptName: String? = null
        var startupWmClass: String? = null
        var configEntries: List<*>? = null
        var defaultConfigDirectories: IdeaPaths? = null
        var secondaryDirectory: String? = null
        var remoteConfig: RemoteConfig? = null
        val input: G9 = decoder.e(descriptor)
        // The fixed pass reads indices 0 through 10 in order and sets seen to Int.MAX_VALUE,
        // marking every element present. Strings are read through input.i, indices 6 and 10
        // through input.b with nullable casts, and 4, 7 and 8 through input.a with non-null casts.
        if (input.b()) {
            productCode = input.i(descriptor, 0)
            productName = input.i(descriptor, 1)
            vmOptionsContent = input.i(descriptor, 2)
            userVmOptionsPath = input.i(descriptor, 3)
            incompatibleVmOptions = input.a(
                descriptor,
                4,
                Hj(Il.b)
            ) as List<String>
            shellScriptName = input.i(descriptor, 5)
            startupWmClass = input.b(
                descriptor,
                6,
                Il.b
            ) as String?
            configEntries = input.a(
                descriptor,
                7,
                Hj(ProjectSettingsSerializer)
            ) as List<*>
            defaultConfigDirectories = input.a(
                descriptor,
                8,
                IdeaPathsSerializer
            ) as IdeaPaths
            secondaryDirectory = input.i(descriptor, 9)
            remoteConfig = input.b(
                descriptor,
                10,
                RemoteConfigSerializer
            ) as RemoteConfig?
            seen = Int.MAX_VALUE
        } else {
            // Each bit is 1 shifted left by the element index, from 0x1 for index 0 to 0x400 for
            // index 10; for example, index 8 sets 0x100.
            while (true) {
                val index = input.b(descriptor)
                // -1 ends the loop, and any index outside 0 to 10 throws bo.
                when (index) {
                    -1 -> break
                    0 -> {
                        productCode = input.i(descriptor, 0)
                        seen = seen or 0x1
                    }

                    1 -> {
                        productName = input.i(descriptor, 1)
                        seen = seen or 0x2
                    }

                    2 -> {
                        vmOptionsContent = input.i(descriptor, 2)
                        seen = seen or 0x4
                    }

                    3 -> {
                        userVmOptionsPath = input.i(descriptor, 3)
                        seen = seen or 0x8
                    }

                    4 -> {
                        // Unlike the fixed pass, this branch passes the current value as an extra
                        // argument, as it also does at indices 6, 7, 8 and 10. A repeated index
                        // therefore gives the reader the result from the earlier occurrence.
                        incompatibleVmOptions = input.a(
                            descriptor,
                            4,
                            Hj(Il.b),
                            incompatibleVmOptions
                        ) as List<String>
                        seen = seen or 0x10
                    }

                    5 -> {
                        shellScriptName = input.i(descriptor, 5)
                        seen = seen or 0x20
                    }

                    6 -> {
                        startupWmClass = input.b(
                            descriptor,
                            6,
                            Il.b,
                            startupWmClass
                        ) as String?
                        seen = seen or 0x40
                    }

                    7 -> {
                        configEntries = input.a(
                            descriptor,
                            7,
                            Hj(ProjectSettingsSerializer),
                            configEntries
                        ) as List<*>
                        seen = seen or 0x80
                    }

                    8 -> {
                        defaultConfigDirectories = input.a(
                            descriptor,
                            8,
                            IdeaPathsSerializer,
                            defaultConfigDirectories
                        ) as IdeaPaths
                        seen = seen or 0x100
                    }

                    9 -> {
                        secondaryDirectory = input.i(descriptor, 9)
                        seen = seen or 0x200
                    }

                    10 -> {
                        remoteConfig = input.b(
                            descriptor,
                            10,
                            RemoteConfigSerializer,
                            remoteConfig
                        ) as RemoteConfig?
                        seen = seen or 0x400
                    }

                    else -> throw bo(index)
                }
            }
        }
        // Runs once on both branches, after all elements are read and before the result is
        // constructed.
        input.a(descriptor)
        // The mask tells ProductDescriptor2 which of the eleven values were read; the trailing
        // argument is null.
        return ProductDescriptor2(
            seen,
            productCode,
            productName,
            vmOptionsContent,
            userVmOptionsPath,
            incompatibleVmOptions,
            shellScriptName,
            startupWmClass,
            configEntries,
            defaultConfigDirectories,
            secondaryDirectory,
            remoteConfig,
            null
        )
    }

    // Decodes the string table, then builds the descriptor from it
    init {
        val table = Array<String>(15) { "" }
        var count = 0
        var source = ""
        var sourceLength = "".length
        var ch = '\t'
        var pos = -1
        var chars: CharArray
        var prepared: Int
        var mask: Int
        outer@ while (true) {
            // The first pass uses key 41 and the second uses 127, with masks cycling by index mod
            // 7. For example, index 0 uses mask 106, giving an XOR value of 41 xor 106 = 67 in the
            // first pass.
            var key = 41
            pos++
            var chunk = source.substring(pos, pos + ch.code)
            prepared = -1
            while (true) {
                chars = prepareChars(chunk)
                val length = chars.size
                var index = 0
                while (true) {
                    if (length <= index) {
                        val decoded = String(chars).intern()
                        // prepared separates the first pass (-1) from the second (0); the table
                        // reaches strings only when the second pass runs out of input.
                        if (prepared != 0) {
                            table[count++] = decoded
                            pos += ch.code
                            if (pos < sourceLength) {
                                ch = source[pos]
                                continue@outer
                            }
                            source = ""
                            sourceLength = "".length
                            ch = '\u0007'
                            pos = -1
                        } else {
                            table[count++] = decoded
                            pos += ch.code
                            if (pos < sourceLength) {
                                ch = source[pos]
                            } else {
                                strings = table
                                break@outer
                            }
                        }
                        key = 127
                        pos++
                        chunk = source.substring(pos, pos + ch.code)
                        prepared = 0
                        break
                    }
                    val c = chars[index]
                    mask = when (index % 7) {
                        0 -> 106
                        1 -> 13
                        2 -> 68
                        3 -> 95
                        4 -> 26
                        5 -> 48
                        else -> 17
                    }
                    chars[index] = (c.code xor (key xor mask)).toChar()
                    ++index
                }
            }
        }
        // Gives H5 table entry 7 and the count 11, then adds elements from entries 2, 0, 12, 14,
        // 6, 11, 3, 4, 5, 1 and 9, each with true. The eleven calls match the count and the eleven
        // indices handled in deserialize.
        val h = H5(
            strings[7],
            this,
            11
        )
        h.a(strings[2], true)
        h.a(strings[0], true)
        h.a(strings[12], true)
        h.a(strings[14], true)
        h.a(strings[6], true)
        h.a(strings[11], true)
        h.a(strings[3], true)
        h.a(strings[4], true)
        h.a(strings[5], true)
        h.a(strings[1], true)
        h.a(strings[9], true)
        descriptor = h
    }

    /**
     * Assigned once near the end of init, just before the descriptor is built from it.
     */
    private lateinit var strings: Array<String>

    @JvmStatic
    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs.get(0).code xor 17).toChar()
        }
        return cs
    }
}
