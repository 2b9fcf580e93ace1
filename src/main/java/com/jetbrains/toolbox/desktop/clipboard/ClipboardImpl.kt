package com.jetbrains.toolbox.desktop.clipboard

import java.awt.datatransfer.Clipboard as AWTClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Hands our `Attachment`s over to the AWT clipboard and reads clipboard content back.
 *
 * All the blocking clipboard work happens on the IO dispatcher.
 *
 * @param awtClipboardProvider Supplies the AWT clipboard; the system clipboard by default.
 *   It may return `null` when no clipboard is available, in which case writes are dropped
 *   and reads return `null`. It is read lazily, at most once.
 */
class ClipboardImpl(
  awtClipboardProvider: () -> AWTClipboard? = ::systemClipboard,
) : Clipboard {

  /**
   * Lazy, so the provider is first called on the first read or write, inside the IO dispatcher.
   */
  private val awtClipboard: AWTClipboard? by lazy(awtClipboardProvider)

  override suspend fun setContent(contents: Array<Attachment<*>>) = withContext(Dispatchers.IO) {
    val clipboard = awtClipboard ?: run {
      logMissingClipboard("dropping ${contents.joinToString { it.type.id }}")
      return@withContext
    }
    // associateBy keeps one attachment per type, the last one in contents, so duplicates of a type
    // collapse.
    val clipboardContent = ClipboardContentImpl(contents.associateBy { it.type })
    clipboard.setContentsRetrying(ClipboardContentTransferable(clipboardContent))
  }

  override suspend fun getContent(): ClipboardContent? = withContext(Dispatchers.IO) {
    val clipboard = awtClipboard ?: run {
      logMissingClipboard("reading nothing")
      return@withContext null
    }
    clipboard.getContentRetrying()
  }
}
