/*
 * Builds a Unit-taking callback whose invoke only asks the router to send an empty message. The
 * companion also decodes one string into label when the class is initialized, with key 116, an
 * extra XOR with 23 for one-character input, and a seven-position mask.
 */
package com.jetbrains.toolbox

private class RefreshHandler(commandRouter: CommandRouter) : (Unit) -> Unit {
    private val commandRouter = commandRouter

    override fun invoke(unit: Unit) {
        this.commandRouter.sendEmpty()
    }

    private companion object {
        val label = decodeString(116, prepareKey(""))
        private fun prepareKey(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = chars[0].code.xor(23)
                    .toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, value: CharArray): String {
            for (index in 0 until value.size) {
                // At index 0 the mask is 116 xor 17, which is 101. A one-character input has
                // already been XORed with 23 by prepareKey.
                value[index] =value[index].code.xor(key xor when (index.rem(7)) {
                            0 -> 17
                            1 -> 126
                            2 -> 124
                            3 -> 5
                            4 -> 36
                            5 -> 53
                            else -> 23
                        }.toInt())

                        .toChar()
            }
            return String(value)
                .intern()
        }
    }
}
