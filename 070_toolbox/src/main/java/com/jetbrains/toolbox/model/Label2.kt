package com.jetbrains.toolbox.model

import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
data class Label2(
    val label: String,
    val suffix: String = ""
) {
    // Bit 0 of seen1 marks label as read, bit 1 marks suffix as read
    constructor(seen1: Int, label: String?, suffix: String?, serializationConstructorMarker: Il?) : this(
        if ((seen1 and 1) == 0) throw bn(strings[5]!!) else label!!,
        if ((seen1 and 2) != 0) suffix!! else ""
    )

    companion object {
        private val strings = arrayOfNulls<String>(6).also {
            val count = unpack("", 10, 9, it, 0)
            unpack("", 10, 94, it, count)
        }

        // The suffix is only written when it differs from its default or the output asks for defaults
        @JvmStatic
        fun write(self: Label2, output: Hd, serialDesc: GD) {
            output.a(serialDesc, 0, self.label)
            if (self.suffix != "" || output.a(serialDesc, 1))
                output.a(serialDesc, 1, self.suffix)
        }
    }
}

// Splits a block into length-prefixed pieces (the first length is passed in) and decodes them into out from start on
private fun unpack(block: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
    var count = start
    var pos = 0
    var length = firstLength
    while (true) {
        out[count++] = decrypt(key, xorChars(block.substring(pos, pos + length)))
        pos += length
        if (pos >= block.length) return count
        length = block[pos].toInt()
        pos++
    }
}

private fun xorChars(s: String): CharArray {
    val cs = s.toCharArray()
    if (cs.size < 2) cs[0] = (cs[0].toInt() xor 0x1b).toChar()
    return cs
}

private fun decrypt(key: Int, cs: CharArray): String {
    for (index in cs.indices) {
        val mask = when (index % 7) {
            0 -> 0x7f
            1 -> 0x0a
            2 -> 0x57
            3 -> 0x4a
            4 -> 0x41
            5 -> 0x33
            else -> 0x1b
        }
        cs[index] = (cs[index].toInt() xor (key xor mask)).toChar()
    }
    return String(cs).intern()
}
