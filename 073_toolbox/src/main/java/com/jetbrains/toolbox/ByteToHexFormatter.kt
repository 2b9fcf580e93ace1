/*
 * Formats a byte as two uppercase hex digits. Masking with 255 makes -1 give "FF", and 10 becomes
 * "A", which is padded to "0A".
 */
package com.jetbrains.toolbox

private object ByteToHexFormatter : (Byte) -> CharSequence {
    override fun invoke(p1: Byte) = toHex(p1)
        fun toHex(b: Byte): CharSequence {
            val s = Integer.toHexString(b.toInt() and 255)
            val s1 = s

            val s2 = s1.uppercase()
            return if(s2.length == 2) {
               s2 as CharSequence
            } else {
               ("0" + s2) as CharSequence
            }
        }
}
