/*
 * Models a chat input attachment as one of two sealed cases: a named in-memory image, or a file
 * with its media type.
 */
package com.jetbrains.toolbox.ai.chat.ui.components.message.input

import com.jetbrains.toolbox.platform.mime.MediaType
import com.jetbrains.toolbox.desktop.image.ImageBitmap
import okio.Path

sealed class ChatAttachmentModel {

    class Image(private val name: String, val imageBitmap: ImageBitmap) : ChatAttachmentModel()
    class File(val path: Path, val mediaType: MediaType) : ChatAttachmentModel()
}
