/*
 * Orders Guards by where their names appear in a list read from the owner's service under key
 * entry 1. Equal names compare as 0. Otherwise the positions of both names in that list decide the
 * order, and the default Guard comparator is used only when neither name is listed.
 */
package com.jetbrains.toolbox

internal class ServiceComparator(private val owner: ServiceOrdering) : Comparator<Guard> {
    override fun compare(first: Guard, second: Guard): Int {
        // The list is fetched again on every comparison, so it tracks the current service.
        val orderingDescription = ServiceOrdering.getServiceOf(owner)
        val services = orderingDescription.a(strings[1]).map { JsonHelper.getStringOr(it) }

        val serviceNameX = ServiceOrdering.nameOfItem(owner, first)
        val serviceNameY = ServiceOrdering.nameOfItem(owner, second)

        if (serviceNameX == serviceNameY) {
            return 0
        }

        val indexedX = services.indexOf(serviceNameX)
        val indexedY = services.indexOf(serviceNameY)

        // With list [a, b], comparing a with b gives 1 - 0 = 1, so b sorts before a. A listed name
        // gets index 0 or more and an unlisted one gets -1, so listed names sort ahead of unlisted
        // ones.
        return if (indexedX >= 0 || indexedY >= 0) indexedY - indexedX else Guard.defaultComparator().compare(first, second)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Strings are kept XOR-encrypted as length-prefixed chunks
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Two slots are filled; compare reads only index 1.
            val result = arrayOfNulls<String>(2)
            val pool = ""
            var index = 0
            var length = 12
            var position = -1
            while (true) {
                position++
                result[index++] = decode(10, prepare(pool.substring(position, position + length)))
                position += length
                if (position >= pool.length) {
                    break
                }
                length = pool[position].code
            }
            return result as Array<String>
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Single-char chunks are first XORed with 0x7e.
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 14
                    1 -> 91
                    2 -> 75
                    3 -> 5
                    4 -> 123
                    5 -> 26
                    else -> 126
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
