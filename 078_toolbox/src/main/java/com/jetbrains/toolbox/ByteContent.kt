package com.jetbrains.toolbox

/**
 * Dto for byte array content
 */
class ByteContent(val data: ByteArray, val mimeType: String)
