package com.jetbrains.toolbox

/** Accepts a non-null [String] and does nothing else with it. */
internal object NonNullStringValidator : (String) -> Unit {

    override fun invoke(s: String) {
        checkNonNull(s)
    }

    fun checkNonNull(s: String) {
    }
}
