/*
 * Typed read access to clipboard data: one value per AttachmentType, or null.
 */
package com.jetbrains.toolbox.desktop.clipboard

interface ClipboardContent {
  fun <T : Any> getData(type: AttachmentType<T>): T?
}
