/*
 * On each Unit event, hands a new ItemProcessingAction that wraps this instance to the shared
 * CoroutineLauncher. The scheduled work therefore runs wherever the launcher runs it, not inside
 * the event caller.
 */
package com.jetbrains.toolbox

internal class ScheduleAction(
    val updater: ToolboxUpdater
) : (Unit) -> Unit {

    private fun scheduleReload(
        s: Unit
    ) {
        // A new wrapper is created for every event; nothing here merges or drops repeated events.
        CoroutineLauncher.instance.invoke(
            ItemProcessingAction(
                this
            )
        )
    }

    override fun invoke(
        s: Unit
    ) {
        scheduleReload(
            s
        )
    }


    companion object {

        private val label = "".toXorChars().decryptChars(41, 7)

        private fun String.toXorChars() = toCharArray().apply {
            if (size <= 1) {
                this[0] = (this[0].toInt() xor 0x3D).toChar()
            }
        }

        private fun CharArray.decryptChars(
            scope: Int,
            size: Int
        ): String {
            for (i in indices) {
                // Each character is XORed with getXor of its index modulo 7, combined with scope
                // 41, before interning.
                this[i] = (this[i].toInt() xor ((i % size).getXor() xor scope)).toChar()
            }
            return String(this).intern()
        }

        private fun Int.getXor() = when (this) {
            0 -> 53
            1 -> 12
            2 -> 54
            3 -> 97
            4 -> 19
            5 -> 12
            else -> 61
        }

    }

}
