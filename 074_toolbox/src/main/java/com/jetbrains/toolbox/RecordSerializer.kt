/*
 * Reads and writes ApplySettingsModel as a three-element structure: indices 0 and 1 are strings,
 * and index 2 goes through SettingsModelSerializer. serialize hands the field writing to the
 * class's own write$Self. deserialize gathers the fields into locals, together with a bit mask of
 * the indices it has read, and passes them to the constructor. The descriptor's names come from a
 * table decoded once at object initialisation. A flag from BuildFlags.getFlag() changes how the
 * decoding loop moves between fields.
 */
package com.jetbrains.toolbox

import c.b.H5
import c.b.b.Im
import c.b.bo
import c.b.c.I1
import c.b.c.IU
import c.b.c.IX
import c.b.c.IZ
import c.b.d.J7
import c.b.d.JQ
import c.b.d.Ju
import c.b.d.Jv
import com.jetbrains.toolbox.model.ItemModel
import com.jetbrains.toolbox.model.SettingsModelSerializer

object RecordSerializer : Ju<ApplySettingsModel> {
    // Names are kept encoded in two blobs; every chunk after the first one is prefixed by its length.
    @Suppress("UNCHECKED_CAST")
    private val stringTable: Array<String> = run {
        // Seven slots filled in order across both blobs; this object reads only indices 2 to 5.
        val table = arrayOfNulls<String>(7)
        var index = 0
        var blob = ""
        // The first blob starts with a 7-character chunk and key 86, the second with 18 and key
        // 51.
        var chunkLength = 7
        var key = 86
        var secondBlob = false
        var offset = -1
        while (true) {
            offset++
            table[index++] = decodeString(key, toDArray(blob.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < blob.length) {
                chunkLength = blob[offset].code
                continue
            }
            if (secondBlob) break
            secondBlob = true
            blob = ""
            chunkLength = 18
            key = 51
            offset = -1
        }
        table as Array<String>
    }

    /**
     * The composite from encoder.b(cd) gets a(cd) only after write$Self has written every field,
     * and the same descriptor instance is used throughout.
     */
    override fun serialize(encoder: I1, value: ApplySettingsModel) {
        val cd = descriptor
        val composite: IX = encoder.b(cd)
        ApplySettingsModel.`write$Self`(value = value, output = composite, serialDesc = cd)
        composite.a(cd)
    }
    
    override fun b(): Array<H5<*>> = Jv.a(this)
    
    /**
     * The count 3 matches the three a(...) calls below and the indices 0 to 2 handled in
     * deserialize; names are registered in that index order.
     */
    override val descriptor: Im = JQ(stringTable[5], this, 3).also {
        it.a(stringTable[4], false)
        it.a(stringTable[3], false)
        it.a(stringTable[2], false)
    }
    
    override fun deserialize(decoder: IZ): ApplySettingsModel {
        val cd = descriptor
        var bitMask0 = 0
        var local0: String? = null
        val flag = BuildFlags.getFlag()
        var local1: String? = null
        var local2: ItemModel? = null
        val _init_cd: IU = decoder.e(cd)
        var _init_done: Boolean = false
        // When b() is true, all three fields are read in index order without asking for indices.
        // The mask becomes 2147483647, every bit except the sign bit.
        if (_init_cd.b()) {
            local0 = _init_cd.i(cd, 0)
            local1 = _init_cd.i(cd, 1)
            local2 = _init_cd.a(cd, 2, SettingsModelSerializer)
            bitMask0 = 2147483647
            // With a non-zero flag, the loop below still runs after this sequential read.
            if (flag == 0) _init_done = true
        }
        if (!_init_done) {
            while (true) {
                // A -1 ends the loop, and any index above 2 throws bo carrying that index.
                val apply: Int = _init_cd.b(cd)
                // a set flag lets field 0 run on into field 1 and field 1 into field 2
                var decodeSecond = true
                when (apply) {
                    -1 -> break
                    0 -> {
                        local0 = _init_cd.i(cd, 0)
                        bitMask0 = bitMask0 or 1
                        // With a zero flag, each index reads only its own field. For example,
                        // indices 2, 0, -1 give masks 4 and then 5, leaving local1 null.
                        if (flag == 0) continue
                    }
                    1 -> {}
                    2 -> decodeSecond = false
                    else -> throw bo(apply)
                }
                if (decodeSecond) {
                    local1 = _init_cd.i(cd, 1)
                    bitMask0 = bitMask0 or 2
                    if (flag == 0) continue
                }
                // The earlier local2 is passed in, so a repeated index 2 hands the serializer the
                // value already read.
                local2 = _init_cd.a(cd, 2, SettingsModelSerializer, local2)
                bitMask0 = bitMask0 or 4
                // With a non-zero flag, reaching field 2 leaves the loop, so index 0 or 1 reads on
                // through field 2 and ends decoding without waiting for -1.
                if (flag != 0) break
            }
        }
        // Called once, on either path, before the object is built.
        _init_cd.a(cd)
        // seen1 receives the bit mask; any field whose index was never read is still null at this
        // point.
        return ApplySettingsModel(seen1 = bitMask0, title = local0, dataList = local1, firstItem = local2, serializationConstructorMarker = null)
    }
    
    /**
     * Per-field serializers in index order: J7.b for the two string fields and
     * SettingsModelSerializer for field 2, the same one deserialize uses.
     */
    override fun a(): Array<H5<*>> = arrayOf(J7.b, J7.b, SettingsModelSerializer)
    
    /**
     * Same position-modulo-7 XOR scheme as the registry but with its own constants; position 6
     * uses 59.
     */
    private fun decodeString(key: Int, chars: CharArray): String {
        for (b in chars.indices) {
            chars[b] = (chars[b].code xor (key xor when (b % 7) {
                0 -> 96
                1 -> 78
                2 -> 48
                3 -> 55
                4 -> 105
                5 -> 60
                else -> 59
            })).toChar()
        }
        return String(chars).intern()
    }
    
    /**
     * The extra XOR with 0x3b for one-character chunks equals the position-6 constant above.
     */
    private fun toDArray(anker: String): CharArray {
        val chars = anker.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3b).toChar()
        }
        return chars
    }
}
