package com.jetbrains.toolbox.process

import kotlin.jvm.functions.Function1

// Accepts a string and discards it.
internal object NonNullStringValidator : Function1<String, Unit> {
    override operator fun invoke(text: String) {
    }
}
