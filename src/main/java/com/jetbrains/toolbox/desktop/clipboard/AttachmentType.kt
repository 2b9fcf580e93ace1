package com.jetbrains.toolbox.desktop.clipboard

/** Identifies a kind of attachment by its [id]. */
data class AttachmentType<out T : Any>(val id: String) {
  /** Reads the value of an attachment that is expected to hold this type. */
  @Suppress("UNCHECKED_CAST")
  fun value(attachment: Attachment<*>): T = attachment.value as T
}
