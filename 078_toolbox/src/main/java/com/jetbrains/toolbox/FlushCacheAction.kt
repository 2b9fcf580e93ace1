/*
 * Ignores its Unit argument and only starts the stored execution context.
 */
package com.jetbrains.toolbox

import kotlin.jvm.functions.Function1

internal class FlushCacheAction(private val runner: ExecutionContext) : Function1<Unit, Unit> {

    override fun invoke(signal: Unit) {
        runner.start()
    }

}
