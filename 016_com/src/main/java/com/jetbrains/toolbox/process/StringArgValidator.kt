package com.jetbrains.toolbox.process

// Accepts any string and does nothing with it
private object StringArgValidator : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
