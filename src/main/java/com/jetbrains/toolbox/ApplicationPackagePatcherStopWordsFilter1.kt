package com.jetbrains.toolbox

internal object ApplicationPackagePatcherStopWordsFilter1 : (String) -> Unit {
    // Ignores every line it is given
    override fun invoke(line: String) {}
}
