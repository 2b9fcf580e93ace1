/*
 * Nests LazyDefaultWriter: writeTo passes names[0] and buildObject(LazyDefaultWriter) to the
 * writer's a method.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object LazyValueWriter : (fR) -> Unit {
    override fun invoke(writer: fR) = writeTo(writer)

    fun writeTo(writer: fR) {
        writer.a(names[0], buildObject(LazyDefaultWriter))
    }

    private val names = arrayOf(
        "",
        ""
    )
}
