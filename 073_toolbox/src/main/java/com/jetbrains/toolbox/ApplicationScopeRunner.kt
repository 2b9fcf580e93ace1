package com.jetbrains.toolbox

class ApplicationScopeRunner(private val manager: ApplicationManager) {
    // Hands the build to every registered handler.
    suspend fun BuildInfo.invoke() {
        manager.forEachHandler {
            onItemRemoved(this@invoke)
        }
    }

}
