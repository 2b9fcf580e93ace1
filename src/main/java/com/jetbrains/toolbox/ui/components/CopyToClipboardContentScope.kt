/*
 * Copies text to the system clipboard as one plain-text attachment. The write runs as a coroutine
 * in the given application scope, so copy returns before the clipboard is updated.
 */
package com.jetbrains.toolbox.ui.components

import com.jetbrains.toolbox.desktop.clipboard.Attachment
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.desktop.clipboard.Clipboard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CopyToClipboardContentScope(private val appScope: CoroutineScope, private val clipboard: Clipboard) : CopyToClipboardScope {

    override fun copy(value: String) {
        // This is fire-and-forget, so any failure goes to appScope's handling and not to whoever
        // called copy.
        appScope.launch {
            clipboard.setContent(arrayOf(Attachment(AttachmentTypes.Text.PLAIN, value)))
        }
    }

}
