/*
 * Callable object taking a string; each call passes it on to validate.
 */
package com.jetbrains.toolbox.process

internal object NullCheckStringAction : (String) -> Unit {

    override fun invoke(paramName: String) {
        NullCheckStringAction.validate(paramName)
    }

    fun validate(parameter: String) {
    }
}
