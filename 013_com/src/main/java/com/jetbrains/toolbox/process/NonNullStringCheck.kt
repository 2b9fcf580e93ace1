package com.jetbrains.toolbox.process

import kotlin.jvm.functions.Function1

// Accepts a string and discards it.
internal object NonNullStringCheck : Function1<String, Unit> {
    override operator fun invoke(text: String) {
    }
}
