/*
 * Exposes a string validator as a function whose body does nothing.
 */
package com.jetbrains.toolbox.process

internal object NotNullStringValidator : (String) -> Unit {

    override fun invoke(value: String) = checkNotNull(value)

    fun checkNotNull(value: String) {
    }
}
