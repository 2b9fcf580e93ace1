package com.jetbrains.toolbox

/**
 * Raw content together with its MIME type.
 */
class MimeContent(
    val data: ByteArray,
    val mimeType: String
)
