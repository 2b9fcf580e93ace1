package com.jetbrains.toolbox.process

// Accepts any string and does nothing with it
private object StringArgChecker : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
