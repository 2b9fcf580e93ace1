/*
 * writeTo passes names[1] and the result of buildObject(ConfigureRetryPolicy) to the writer's a
 * method.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

object LazyDefaultWriter : (fR) -> Unit {
    override fun invoke(writer: fR) = writeTo(writer)

    fun writeTo(writer: fR) {
        writer.a(names[1], buildObject(ConfigureRetryPolicy))
    }

    private val names = arrayOf(
        "",
        ""
    )
}
