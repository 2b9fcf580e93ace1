package com.jetbrains.toolbox

/**
 * Runs the controller's start step.
 */
suspend fun ApplicationInitCoroutine(manager: ProgressController) {
    manager.startIndeterminate()
}
