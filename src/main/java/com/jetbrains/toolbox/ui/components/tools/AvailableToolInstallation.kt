/*
 * A data class that holds only whether the installation is unmanaged.
 */
package com.jetbrains.toolbox.ui.components.tools

data class AvailableToolInstallation(
    val isUnmanaged: Boolean
)
