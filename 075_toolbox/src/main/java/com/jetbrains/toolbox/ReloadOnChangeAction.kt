/*
 * Refreshes updater state on every settings change, receiving the pair of previous and new
 * SettingsStore. Unlike StateChangeHandler, it never compares the two stores, so even a pair with
 * no real difference causes a refresh.
 */
package com.jetbrains.toolbox

internal class ReloadOnChangeAction(
    private val updater: ToolboxUpdater
) : (Pair<SettingsStore, SettingsStore>) -> Unit {

    private fun onReload(
        x: Pair<SettingsStore, SettingsStore>
    ) {
        // The pair is ignored, so the refresh always reads its data from the updater rather than
        // from the stores passed in.
        updater.refreshState()
    }

    override fun invoke(
        x: Pair<SettingsStore, SettingsStore>
    ) {
        onReload(
            x
        )
    }


    private companion object {

        private val label = "".toXorChars().decryptChars(117, 7)

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x2B).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            // Each character is XORed with getXor of its index modulo 7, combined with scope 117.
            // The string is interned so repeated decodes share one instance.
            for (i in indices) {
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 24
            1 -> 1
            2 -> 114
            3 -> 118
            4 -> 45
            5 -> 42
            else -> 43
        }

    }

}
