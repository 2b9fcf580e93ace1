/*
 * Looks up a named group in the deep-link handler's config store and reports any failure through
 * the handler's notifier instead of throwing. The returned group is not used here. When the
 * exception carries no message, a fallback text is shown instead; the companion builds that text
 * once at class load with the same prepare-and-XOR scheme, using seed 54 and its own seven
 * position keys.
 */
package com.jetbrains.toolbox

private class GuardedInvoker(
    private val handler: DeepLinkHandler,
    private val name: String
) : () -> Unit {

    override fun invoke() {
        runCatching {
            handler.configStore.getGroup(name)
        }.onFailure { caught ->
            handler.notifier.showError(caught.message ?: defaultMessage)
        }
    }

    private companion object {
        val defaultMessage = decrypt(54, prepare(""))

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 113
                    1 -> 23
                    2 -> 14
                    3 -> 109
                    4 -> 116
                    5 -> 73
                    else -> 40
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
