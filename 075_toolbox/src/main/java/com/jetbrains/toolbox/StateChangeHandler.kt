/*
 * Receives (previous, new) settings pairs and calls the usage reporter's statistics callback only
 * when the proxy-enabled flag differs between them. The value it reports is read from config.state
 * at that moment, not taken from either store in the pair.
 */
package com.jetbrains.toolbox

internal class StateChangeHandler(
    private val reporter: UsageReporter,
    private val config:   Config
) : (Pair<SettingsStore, SettingsStore>) -> Unit {

    private fun onStateChanged(
        x: Pair<SettingsStore, SettingsStore>
    ) {
        val (p, n) = x

        // When the flags are equal, including a repeat delivery of an unchanged state, nothing is
        // reported.
        if (p.isProxyEnabled != n.isProxyEnabled) {
            // Example: if p has the flag false and n has it true, the reporter receives whatever
            // config.state.isProxyEnabled holds when this line runs.
            val k = config.state.isProxyEnabled

            reporter.statistics.invoke(
                k
            )
        }

    }

    override fun invoke(
        x: Pair<SettingsStore, SettingsStore>
    ) {
        onStateChanged(
            x
        )
    }


    private companion object {

        private val label = "".toXorChars().decryptChars(47, 7)

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x0B).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            for (i in indices) {
                // The key comes from getXor of the index modulo 7, combined with scope 47.
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 117
            1 -> 23
            2 -> 94
            3 -> 17
            4 -> 60
            5 -> 72
            else -> 11
        }

    }

}
