/*
 * A shared zero-argument action that does nothing and returns Unit.
 */
package com.jetbrains.toolbox

object EmptyAction : Function0<kotlin.Unit> {
    override fun invoke() {
    }
}
