/*
 * Invoking it calls onUpgrade on the given writer with the stored app and the target's current
 * value.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class DispatchAction(
    private val app: Checks,
    private val target: ProjectEntry
) : Function1<ResponseWriter, Unit> {
    override fun invoke(writer: ResponseWriter) {
        writer.onUpgrade(app, target.current)
    }

}
