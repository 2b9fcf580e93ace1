/*
 * Wraps an UpdateAction as a no-argument function: run passes a fixed message to W8.i.b and then
 * calls Blacklist.applyUpdate with the action's owner, listener, item and force values.
 */
package com.jetbrains.toolbox

import org.tinylog.a.W8

internal class ReportAndRunLambda(private val openselectiontask: UpdateAction) : Function0<Unit> {


    private companion object {

        /**
         * Decoded once from a single literal with key 115 when the companion is initialized.
         */
        private val logMessage = run {
            run {
                val data = toXorChars("").let {
                    decodeString(115 /* 0x73 */,
                        it
                    )
                }.intern()
                data
            }
        }

        private fun toXorChars(value: String) = value.toCharArray().also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 102).toChar()
            }
        }

        private fun decodeString(anotherString: Int, data: CharArray): String {
            for (ii in data.indices) {
                data[ii] = (data[ii].code xor (anotherString xor when (ii % 7) {
                    0 -> 7
                    1 -> 19
                    2 -> 56
                    3 -> 9
                    4 -> 119
                    5 -> 32
                    else -> 102
                })).toChar()
            }
            return String(data).intern()
        }
    }


    override fun invoke() = run()

    fun run() {
        W8.i.b(logMessage)
        // The listener is cast to UpdateListener, so a listener of any other type makes the cast
        // throw before applyUpdate runs.
        Blacklist.applyUpdate(
            this.openselectiontask.owner, this.openselectiontask.listener as UpdateListener,
            this.openselectiontask.item, this.openselectiontask.force)
    }
}
