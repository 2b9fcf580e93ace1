/*
 * Pairs raw bytes with the MIME type string describing them.
 */
package com.jetbrains.toolbox

class MimeContent(val data: ByteArray, val mimeType: String)
