/*
 * Models a chat input attachment as one of two kinds: a file path with its media type, or a named
 * image bitmap.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import com.jetbrains.toolbox.desktop.image.ImageBitmap
import com.jetbrains.toolbox.platform.mime.MediaType
import okio.Path

sealed class ChatAttachmentModel {

    class File(
        val path: Path,
        val mediaType: MediaType,
    ) : ChatAttachmentModel()

    class Image(
        private val name: String,
        val imageBitmap: ImageBitmap,
    ) : ChatAttachmentModel()
}
