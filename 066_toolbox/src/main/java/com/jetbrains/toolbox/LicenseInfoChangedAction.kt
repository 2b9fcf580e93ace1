/*
 * Publishes a snapshot tagged with the LICENSE_INFO_CHANGED event from an UpdateManager.
 */
package com.jetbrains.toolbox

suspend fun UpdateManager.licenseInfoChangedAction() {
    publishSnapshot(ToolboxEvent.LICENSE_INFO_CHANGED)
}
