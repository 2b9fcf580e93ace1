package com.jetbrains.toolbox

internal object NonNullStringCheck : (String) -> Unit {

    override fun invoke(p1: String) {
        checkNotNullParam(p1)
    }

    fun checkNotNullParam(s: String) {
        // Nothing to do beyond rejecting a null argument.
    }
}
