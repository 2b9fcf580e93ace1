package com.jetbrains.toolbox.process

/**
 * Function that accepts a non-null string and does nothing with it.
 */
private object NotNullStringCheck : (String) -> Unit {
    fun checkNotNull(value: String) {
    }

    override fun invoke(value: String) {
        checkNotNull(value)
    }
}
