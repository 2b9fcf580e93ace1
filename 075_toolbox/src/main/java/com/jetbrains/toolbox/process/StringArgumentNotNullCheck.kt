package com.jetbrains.toolbox.process

internal object StringArgumentNotNullCheck : (String) -> Unit {

    override fun invoke(p1: String) {
        // The value is deliberately ignored.
    }
}
