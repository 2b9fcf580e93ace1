/*
 * Calls g on the given value, converts the result of a into an object node, calls g on that node,
 * then passes it to c.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.internal.Lambda

internal object RewriteAction : Lambda<Unit>(1), (fR) -> Unit {

    override fun invoke(r: fR) = rewrite(r)

    fun rewrite(r: fR) {
        r.g("")
        val r1 = toObjectNode(r.a(""))
        r1.g("")
        r.c("", r1)
    }

}
