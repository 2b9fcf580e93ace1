package com.jetbrains.toolbox

object NonNullStringChecker:
    (String) -> Unit {
    override fun invoke(p1: String) {
        checkNotBlank(p1)
    }

    fun checkNotBlank(s: String) {
        // The argument is accepted and ignored.
    }
}
