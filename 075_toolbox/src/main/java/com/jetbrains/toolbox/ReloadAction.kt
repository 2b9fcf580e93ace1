/*
 * Adapts ToolboxUpdater.refreshState to a (Unit) -> Unit callback. Every delivery of Unit
 * therefore triggers a state refresh, and the argument itself carries nothing.
 */
package com.jetbrains.toolbox

internal class ReloadAction(
    private val updater: ToolboxUpdater
) : (Unit) -> Unit {

    private fun onReload(
        unit: Unit
    ) {
        // Refreshes on every call, with no guard against repeated or overlapping calls here.
        updater.refreshState()
    }

    override fun invoke(
        unit: Unit
    ) {
        onReload(
            unit
        )
    }


    companion object {

        private val label = "".toXorChars().decryptChars(71, 7)

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x48).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            // The XOR key for each character comes from getXor of its index modulo 7, combined
            // with scope 71. label is computed once, when the class initialises.
            for (i in indices) {
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 116
            1 -> 28
            2 -> 80
            3 -> 31
            4 -> 86
            5 -> 124
            else -> 72
        }

    }

}
