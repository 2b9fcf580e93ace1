/*
 * Empty alternative to NotNullStringCheck: invoking it with a non-null string does nothing.
 */
package com.jetbrains.toolbox.process

/**
 * Alternative implementation of [NotNullStringCheck].
 */
private object NotNullStringCheckAlt : (String) -> Unit {
    fun checkNotNull(value: String) {
    }

    override fun invoke(value: String) {
        checkNotNull(value)
    }
}
