/*
 * Writes firstValue under names[2], then secondValue under names[0], through the writer's a
 * method. The slot order is the reverse of KeyValueWriter's.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ReversedKeyValueWriter(private val firstValue: String, private val secondValue: String) : (fR) -> Unit {
    override fun invoke(writer: fR) = writeTo(writer)

    fun writeTo(writer: fR) {
        writer.a(names[2], firstValue)
        writer.a(names[0], secondValue)
    }

    companion object {
        private val names = arrayOf(
            "",
            "",
            ""
        )
    }
}
