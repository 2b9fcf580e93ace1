package com.jetbrains.toolbox.process

/**
 * A consumer that ignores the given string.
 */
internal object NullCheckConsumerA : Function1<String, Unit> {

    override fun invoke(p1: String) { }
}
