/*
 * Forwards a grid item's application type and build string to installApplication unchanged.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.manager.ApplicationManager

private suspend fun ApplicationManager.installGridItemVersion(applicationType: String, availableBuild: String) {
    installApplication(applicationType, availableBuild)
}
