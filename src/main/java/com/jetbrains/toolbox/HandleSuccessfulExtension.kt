/*
 * Marks an Extension record as successful, with the host given at construction.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.fus.FusFieldDescriptions.Extension

class HandleSuccessfulExtension(private val host: String) {
    operator fun invoke(extension: Extension) {
        extension.host = host
        extension.successful = true
    }
}
