/*
 * Pairs a value with the AttachmentType that tags it, both sharing T.
 */
package com.jetbrains.toolbox.desktop.clipboard

data class Attachment<T : Any>(val type: AttachmentType<T>, val value: T)
