/*
 * Passes the constructor key and then the value to the writer's a method, under names[0] and
 * names[2]. invoke just delegates to writeTo.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class KeyValueWriter(private val key: String, private val value: String) : (fR) -> Unit {
    override fun invoke(writer: fR) = writeTo(writer)

    fun writeTo(writer: fR) {
        writer.a(names[0], key)
        writer.a(names[2], value)
    }

    companion object {
        private val names = arrayOf(
            "",
            "",
            ""
        )
    }
}
