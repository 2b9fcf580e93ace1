package com.jetbrains.toolbox

internal suspend fun localApplications() {
    // Intentionally does nothing.
}
