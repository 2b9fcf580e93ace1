package com.jetbrains.toolbox.desktop.clipboard

/**
 * Writes attachments to and reads them from the clipboard. What comes out of [getContent]
 * was put there by others and should not be trusted to be what it looks like.
 */
interface Clipboard {
  suspend fun setContent(contents: Array<Attachment<*>>)
  /**
   * Null means nothing could be read, and callers must handle it.
   */
  suspend fun getContent(): ClipboardContent?
}
