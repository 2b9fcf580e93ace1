/*
 * Accepts a string and discards it, doing nothing with the value.
 */
package com.jetbrains.toolbox.process

internal object NullCheckConsumerB : Function1<String, Unit> {

    override fun invoke(p1: String) { }
}
