/*
 * Map-backed ClipboardContent keyed by attachment type; absent types yield null.
 */
package com.jetbrains.toolbox.desktop.clipboard

internal class ClipboardContentImpl(
  val entries: Map<AttachmentType<*>, Attachment<*>>,
) : ClipboardContent {
  override fun <T : Any> getData(type: AttachmentType<T>): T? {
    return getAttachment(type)?.value
  }

  /**
   * The cast relies on each key equaling its attachment's type, as toClipboardContent builds the
   * map.
   */
  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getAttachment(type: AttachmentType<T>): Attachment<T>? {
    return entries[type]?.let { it as Attachment<T> }
  }
}
