package com.jetbrains.toolbox.desktop.clipboard

/**
 * Identifies the kind of clipboard attachment by its MIME type.
 */
data class AttachmentType<T>(private val mimeType: String)
