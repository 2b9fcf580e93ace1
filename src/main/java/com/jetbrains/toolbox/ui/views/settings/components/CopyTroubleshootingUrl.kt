package com.jetbrains.toolbox.ui.views.settings.components

import com.jetbrains.toolbox.desktop.clipboard.Attachment
import com.jetbrains.toolbox.desktop.clipboard.AttachmentTypes
import com.jetbrains.toolbox.desktop.clipboard.Clipboard

/**
 * Copy the troubleshooting URL to clipboard.
 *
 * @param clipboard Clipboard to copy into.
 * @param url A troubleshooting URL.
 */
suspend fun copyTroubleshootingUrl(
    clipboard: Clipboard,
    url: String
) {
    // The URL goes in as one plain-text attachment, so paste targets receive it as ordinary text.
    val attachment = Attachment(AttachmentTypes.Text.PLAIN, url)
    clipboard.setContent(arrayOf(attachment))
}
