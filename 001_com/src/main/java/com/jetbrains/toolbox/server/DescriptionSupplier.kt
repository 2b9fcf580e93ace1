/*
 * Builds a description by putting a fixed prefix, held in the companion object, in front of the
 * owner's string form.
 */
package com.jetbrains.toolbox.server

internal class DescriptionSupplier(private val owner: ManagedItemHandle) : () -> String {

    override fun invoke(): String = getDescription()

    fun getDescription(): String = "$prefix$owner"

    companion object {

        /**
         * Computed once when the companion is initialised; decode rewrites the array from toChars
         * in place and interns the result.
         */
        private val prefix: String = decode(103, toChars(""))

        // The prefix is stored XOR-encoded.
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 7 reuses the mask of index 0;
                // it is XORed with the key before being applied to the character.
                val mask = when (index % 7) {
                    0 -> 40
                    1 -> 114
                    2 -> 2
                    3 -> 98
                    4 -> 37
                    5 -> 33
                    else -> 67
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
