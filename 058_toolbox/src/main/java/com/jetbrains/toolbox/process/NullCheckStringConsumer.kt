/*
 * Callable object taking a string; each call hands it to validate unchanged.
 */
package com.jetbrains.toolbox.process

internal object NullCheckStringConsumer : (String) -> Unit {

    override fun invoke(paramName: String) {
        NullCheckStringConsumer.validate(paramName)
    }

    fun validate(parameter: String) {
    }
}
