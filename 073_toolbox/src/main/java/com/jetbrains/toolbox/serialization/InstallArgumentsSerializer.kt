/*
 * Reads and writes InstallArguments through the GT interface. The descriptor names three elements,
 * and a() supplies one Gt(Hv.b) for each of them. serialize calls b on the encoder with the
 * descriptor, runs InstallArguments.writeSelf on the result, and then calls its a with the
 * descriptor. deserialize collects the three lists into locals and records each one it reads as a
 * bit in bitField; the reading constructor of InstallArguments then throws unless bits 1, 2 and 4
 * are all set.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.Gt
import c.b.d.He
import c.b.d.Hv

object InstallArgumentsSerializer : GT<InstallArguments> {
    private val lookupStrings: Array<String> = decodeLookupStrings()

    /**
     * Elements are added in index order 0, 1, 2 from entries 3, 1 and 4, matching the indices that
     * writeSelf and deserialize use.
     */
    override val descriptor: FL = He(lookupStrings[5], InstallArgumentsSerializer, 3).apply {
        a(lookupStrings[3], false)
        a(lookupStrings[1], false)
        a(lookupStrings[4], false)
    }

    override fun a(): Array<Ft<*>> =
        arrayOf(Gt(Hv.b), Gt(Hv.b), Gt(Hv.b))

    override fun serialize(encoder: Gp, value: InstallArguments) {
        encoder.b(descriptor).apply {
            InstallArguments.writeSelf(value, this, descriptor)
            a(descriptor)
        }
    }

    override fun deserialize(decoder: Gn): InstallArguments {
        // A non-null guard changes how the loop ends: once any index is read, every later index is
        // read as well and the loop stops.
        val guard = AppManifest.getGuard()
        var bitField = 0
        var local0: List<String>? = null
        var local1: List<String>? = null
        var local2: List<String>? = null
        decoder.e(descriptor).run {
            // Sequential decoding reads all elements in order.
            if (b()) {
                local0 = a(descriptor, 0, Gt(Hv.b))
                local1 = a(descriptor, 1, Gt(Hv.b))
                local2 = a(descriptor, 2, Gt(Hv.b))
                // Int.MAX_VALUE sets bits 1, 2 and 4 in one step, so the constructor accepts all
                // three lists.
                bitField = Int.MAX_VALUE
                // With a guard, the branch neither ends reading nor returns, so control falls into
                // the index loop even though all three lists are already read.
                if (guard == null) {
                    a(descriptor)
                    return@run
                }
            }
            loop@ while (true) {
                // b(descriptor) gives the next element index; -1 ends the loop, and any index
                // outside 0 to 2 throws bn with that index.
                when (val index = b(descriptor)) {
                    -1 -> break@loop
                    2 -> {
                        // The value read so far is passed in as the fourth argument whenever an
                        // index is read again.
                        local2 = a(descriptor, 2, Gt(Hv.b), local2)
                        bitField = bitField or 0b100
                        if (guard != null) {
                            break@loop
                        }
                    }
                    0 -> {
                        local0 = a(descriptor, 0, Gt(Hv.b), local0)
                        bitField = bitField or 0b1
                        if (guard != null) {
                            local1 = a(descriptor, 1, Gt(Hv.b), local1)
                            bitField = bitField or 0b10
                            local2 = a(descriptor, 2, Gt(Hv.b), local2)
                            bitField = bitField or 0b100
                            break@loop
                        }
                    }
                    // Example with a guard and first index 1: local1 and then local2 are read,
                    // bitField becomes 0b110 = 6, and bit 1 stays clear, so the constructor throws
                    // for the first list.
                    1 -> {
                        local1 = a(descriptor, 1, Gt(Hv.b), local1)
                        bitField = bitField or 0b10
                        if (guard != null) {
                            local2 = a(descriptor, 2, Gt(Hv.b), local2)
                            bitField = bitField or 0b100
                            break@loop
                        }
                    }
                    else -> throw bn(index)
                }
            }
            // The sequential branch without a guard makes this call itself and skips this one;
            // every other path reaches it.
            a(descriptor)
        }
        // return@run leaves only the run block, so every path that does not throw reaches this
        // call.
        return InstallArguments(bitField, local0, local1, local2, null)
    }

    // Rebuilds the string table from two encoded blocks; after the first entry of a block,
    // each entry is preceded by a char holding its length.
    @Suppress("UNCHECKED_CAST")
    private fun decodeLookupStrings(): Array<String> {
        val table = arrayOfNulls<String>(7)
        var count = 0
        var data = ""
        var length = "".length
        // The first block uses slice width 5 and key 21; the second uses width 26 and key 74.
        var chunk = 5
        var pos = -1
        var key = 21
        var lastBlock = false
        while (true) {
            pos++
            table[count++] = unmask(key, prepareChars(data.substring(pos, pos + chunk)))
            pos += chunk
            if (pos < length) {
                chunk = data[pos].code
                continue
            }
            if (lastBlock) break
            data = ""
            length = "".length
            chunk = 26
            pos = -1
            key = 74
            lastBlock = true
        }
        return table as Array<String>
    }

    private fun prepareChars(text: String): CharArray {
        val chars = text.toCharArray()
        // A one-char slice is xored with 0x18 here before unmask.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x18).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Example: index 6 falls to else with mask 24, so with key 21 the char is xored with
            // 21 xor 24 = 13.
            val mask = when (index % 7) {
                0 -> 19
                1 -> 85
                2 -> 47
                3 -> 7
                4 -> 51
                5 -> 62
                else -> 24
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
