/*
 * Serializes and deserializes TaskSnapshot as a ten-element structure through the c.b encoder API.
 * The descriptor registers ten element names from a lookup table built when the object
 * initializes. a() supplies the serializer for each element in the same index order, including a
 * list serializer that points back at this object for child snapshots. serialize opens a
 * composite, hands field writing to TaskSnapshot.writeSelf and then closes it. deserialize stages
 * values in an array, records each index it reads in a bitmask, and passes that mask to the
 * TaskSnapshot constructor.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HD
import c.b.d.HH
import c.b.d.HJ
import c.b.d.HW
import c.b.d.Hj
import c.b.d.Il

object DWSerializer : HJ<TaskSnapshot> {
    @Suppress("UNCHECKED_CAST")
    private val strings: Array<String> = run {
        val stringTable = arrayOfNulls<String>(16)
        var encIndex = 0
        var key = 0x19
        var src = ""
        var chunkSize = 0xB
        var i = -1
        var secondPart = false
        while (true) {
            i++
            val piece = src.substring(i, i + chunkSize).toCharArray()
            if (piece.size < 2) {
                piece[0] = piece[0].code.xor(0x41).toChar()
            }
            for (idx in piece.indices) {
                piece[idx] = piece[idx].code.xor(key xor when (idx % 7) {
                    0 -> 0x0F
                    1 -> 0x36
                    2 -> 0x1D
                    3 -> 0x78
                    4 -> 0x3C
                    5 -> 0x2A
                    else -> 0x41
                }).toChar()
            }
            stringTable[encIndex++] = String(piece).intern()
            i += chunkSize
            if (i < src.length) {
                // every further piece is prefixed by its length
                chunkSize = src[i].code
                continue
            }
            if (secondPart) break
            src = ""
            chunkSize = 0x05
            i = -1
            key = 0x07
            secondPart = true
        }
        stringTable as Array<String>
    }

    /**
     * Element order here fixes the indexes that a(), writeSelf and deserialize use; all ten names
     * are registered with the same false flag.
     */
    override val descriptor: GB = run {
        val desc = H5(strings[12], this, 10)
        desc.a(strings[8], false)
        desc.a(strings[1], false)
        desc.a(strings[0], false)
        desc.a(strings[15], false)
        desc.a(strings[2], false)
        desc.a(strings[3], false)
        desc.a(strings[11], false)
        desc.a(strings[6], false)
        desc.a(strings[9], false)
        desc.a(strings[13], false)
        desc
    }

    /**
     * Entry i serializes element i: 0 and 8 are read back as String?, 1 as KeyValuePair, 2–4 as
     * Long, 5 as a ProgressMode enum, 6–7 as Boolean, and 9 as a list of nested snapshots.
     */
    override fun a(): Array<Gj<*>> {
        return listOf(Il.b, KeyValuePairSerializer, HW.b, HW.b, HW.b, HH(strings[10], ProgressMode.values()), HD.b, HD.b, Il.b, Hj(DWSerializer)).toTypedArray()
    }

    override fun serialize(encoder: Hf, value: TaskSnapshot) {
        val desc = descriptor
        val composite = encoder.b(desc)
        TaskSnapshot.writeSelf(value, composite, desc)
        composite.a(desc)
    }

    override fun deserialize(decoder: Hd): TaskSnapshot {
        val ds = this.descriptor
        val cache = Guard.stringCache()
        val seq = decoder.e(ds)
        // The defaults are null for objects, 0L for the three longs and false for the two flags,
        // so elements that never arrive still pass the final casts.
        val fields = arrayOf<Any?>(null, null, 0L, 0L, 0L, null, false, false, null, null)
        var seenMask = 0
        var idx = 0
        // When the decoder reports sequential mode, all ten elements are read in order and the
        // mask is set to all ones; afterwards the element loop runs only if the guard cache is
        // non-null.
        if (seq.b()) {
            fields[0] = seq.i(ds, 0)
            fields[1] = seq.a(ds, 1, KeyValuePairSerializer)
            fields[2] = seq.f(ds, 2)
            fields[3] = seq.f(ds, 3)
            fields[4] = seq.f(ds, 4)
            fields[5] = seq.a(ds, 5, HH(strings[7], ProgressMode.values()))
            fields[6] = seq.a(ds, 6)
            fields[7] = seq.a(ds, 7)
            fields[8] = seq.i(ds, 8)
            fields[9] = seq.a(ds, 9, Hj(DWSerializer))
            seenMask = 0x7FFFFFFF
            idx = if (cache != null) 0 else -1
        }
        if (idx == 0) {
            while (true) {
                idx = seq.b(ds)
                if (idx == -1) break
                // -1 marks the end of the structure; any other index outside 0..9 raises bo.
                if (idx < 0 || idx > 9) throw bo(idx)
                // with a non-null guard, reading falls through every later element and then stops
                if (idx <= 0) { fields[0] = seq.i(ds, 0); seenMask = seenMask or 0x01; if (cache == null) continue }
                if (idx <= 1) { fields[1] = seq.a(ds, 1, KeyValuePairSerializer, fields[1]); seenMask = seenMask or 0x02; if (cache == null) continue }
                if (idx <= 2) { fields[2] = seq.f(ds, 2); seenMask = seenMask or 0x04; if (cache == null) continue }
                if (idx <= 3) { fields[3] = seq.f(ds, 3); seenMask = seenMask or 0x08; if (cache == null) continue }
                if (idx <= 4) { fields[4] = seq.f(ds, 4); seenMask = seenMask or 0x10; if (cache == null) continue }
                if (idx <= 5) { fields[5] = seq.a(ds, 5, HH(strings[10], ProgressMode.values()), fields[5]); seenMask = seenMask or 0x20; if (cache == null) continue }
                if (idx <= 6) { fields[6] = seq.a(ds, 6); seenMask = seenMask or 0x40; if (cache == null) continue }
                if (idx <= 7) { fields[7] = seq.a(ds, 7); seenMask = seenMask or 0x80; if (cache == null) continue }
                if (idx <= 8) { fields[8] = seq.i(ds, 8); seenMask = seenMask or 0x100; if (cache == null) continue }
                // With no guard, each index sets its bit and the loop fetches the next one. For
                // example, indexes 3 then 1 set 0x08 and 0x02, which gives mask 0x0A.
                if (idx <= 9) { fields[9] = seq.a(ds, 9, Hj(DWSerializer), fields[9]); seenMask = seenMask or 0x200; if (cache != null) break }
            }
        }
        // The structure is closed before the snapshot is built.
        seq.a(ds)
        return TaskSnapshot(seenMask, fields[0] as String?, fields[1] as KeyValuePair?, fields[2] as Long, fields[3] as Long, fields[4] as Long, fields[5] as ProgressMode?, fields[6] as Boolean, fields[7] as Boolean, fields[8] as String?, fields[9] as List<TaskSnapshot>?, null)
    }

}
