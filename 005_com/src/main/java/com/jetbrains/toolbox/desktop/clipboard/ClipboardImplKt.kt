/*
 * Turns an AWT Transferable into a ClipboardContent. Each advertised data flavor is fetched and
 * mapped to a typed Attachment, and flavors that fail or have no mapping are logged and dropped.
 * The remaining attachments are keyed by their attachment type. File lists become okio paths and
 * AWT images become image bitmaps.
 */
@file:JvmName("ClipboardImplKt")

package com.jetbrains.toolbox.desktop.clipboard

import com.jetbrains.toolbox.desktop.image.toImageBitmap
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.io.File
import okio.Path.Companion.toOkioPath
import org.tinylog.Logger

private fun toAttachment(flavor: DataFlavor, data: Any): Attachment<*>? {
  return when {
    flavor == DataFlavor.javaFileListFlavor -> {
      val files = (data as List<*>).map { (it as File).toOkioPath() }
      Attachment(AttachmentTypes.Application.FILES, files)
    }

    flavor == DataFlavor.imageFlavor -> {
      val image = AttachmentTypes.Image.IMAGE
      Attachment(image, (data as Image).toImageBitmap())
    }

    else -> {
      // Drops MIME parameters and lowercases, so "Text/HTML; charset=UTF-8" becomes "text/html"; a
      // matching MIME type whose data is not a String or Image still yields null.
      val mimeType = flavor.mimeType.split(";").first().trim().lowercase()
      when {
        mimeType == "text/plain" && data is String -> Attachment(AttachmentTypes.Text.PLAIN, data)
        mimeType == "text/html" && data is String -> Attachment(AttachmentTypes.Text.HTML, data)
        mimeType == "text/uri-list" && data is String -> Attachment(AttachmentTypes.Text.URI, data)
        mimeType == "image/png" && data is Image -> Attachment(AttachmentTypes.Image.IMAGE, data.toImageBitmap())
        mimeType == "image/jpeg" && data is Image -> Attachment(AttachmentTypes.Image.IMAGE, data.toImageBitmap())
        else -> null
      }
    }
  }
}

internal fun toClipboardContent(transferable: Transferable): ClipboardContent? {
  val entries = transferable.transferDataFlavors.mapNotNull { flavor ->
    val attachment = runCatching {
      val data = transferable.getTransferData(flavor)
      toAttachment(flavor, data)
    }.onFailure {
      Logger.debug(it, "Failed to convert $transferable to clipboard content")
    }.getOrNull()
    // A null here covers both a caught failure and an unmapped flavor, so a failed flavor logs
    // twice.
    attachment ?: run {
      Logger.debug { "Not found suitable content type for $transferable" }
      return@mapNotNull null
    }
  }.associateBy { it.type }

  return if (entries.isNotEmpty()) ClipboardContentImpl(entries)
  else null
}
