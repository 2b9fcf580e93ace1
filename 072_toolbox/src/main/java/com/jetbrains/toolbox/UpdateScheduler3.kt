/*
 * Builds a new ItemLoadTask on each invocation and submits it to TaskRunner, so repeated calls
 * queue separate tasks. The task is constructed with this lambda instance, not with the
 * controller.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

/** Hands an [ItemLoadTask] over to the task runner.
 */
internal class UpdateScheduler3(private val controller: UpdateController) : Lambda<Unit>(1), Function1<Unit, Unit> {

    override fun invoke(p1: Unit) = scheduleUpdate(p1)

    fun scheduleUpdate(unit: Unit) {
        TaskRunner.submit(ItemLoadTask(this))
    }
    
    companion object {
        private val paramName: String = decode(22, toXorChars(""))

        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            // Single-char arrays are xored here before decode; longer ones go straight through.
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 16).toChar()
            }
            return cs
        }

        // Reverses the per-position xor applied to the string constant.
        private fun decode(seed: Int, cs: CharArray): String {
            for (index in cs.indices) {
                // Keys repeat with position modulo 7, and xor with the same seed and key restores
                // the original char.
                val key = when (index % 7) {
                    0 -> 120
                    1 -> 85
                    2 -> 75
                    3 -> 36
                    4 -> 36
                    5 -> 111
                    else -> 16
                }
                cs[index] = (cs[index].code xor (seed xor key)).toChar()
            }
            return String(cs).intern()
        }
    }
}
