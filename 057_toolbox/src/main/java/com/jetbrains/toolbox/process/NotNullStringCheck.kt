/*
 * Exposes a string check as a function whose body does nothing.
 */
package com.jetbrains.toolbox.process

internal object NotNullStringCheck : (String) -> Unit {

    override fun invoke(value: String) = checkNotNull(value)

    fun checkNotNull(value: String) {
    }
}
