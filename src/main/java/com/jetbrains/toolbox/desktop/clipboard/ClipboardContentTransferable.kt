package com.jetbrains.toolbox.desktop.clipboard

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import org.tinylog.Logger

/**
 * A [Transferable] that offers all attachments of a clipboard content at once.
 *
 * Each attachment is converted to the AWT flavor of its [FlavorMapping]. Attachments without
 * a mapping, or whose value cannot be converted, are logged and left out. Requests for any
 * flavor not offered fail with [UnsupportedFlavorException].
 */
internal class ClipboardContentTransferable(content: ClipboardContentImpl) : Transferable {

  /**
   * Built once at construction, so the offered flavors never change afterwards. If two attachments
   * map to the same flavor, toMap keeps the later one.
   */
  private val flavorMap: Map<DataFlavor, Any> =
    content.entries.values.mapNotNull { attachment ->
      val mapping = flavorMappingFor(attachment.type)
      when {
        mapping == null -> {
          Logger.debug { "No AWT flavor carries ${attachment.type.id}, leaving it off the clipboard" }
          null
        }
        else -> {
          // Null here drops only this attachment; the others still go onto the clipboard.
          val data = mapping.toAwt(attachment)
          if (data == null) {
            Logger.debug { "Cannot turn ${attachment.type.id} into what ${mapping.flavor} promises" }
            null
          } else {
            mapping.flavor to data
          }
        }
      }
    }.toMap()

  override fun getTransferDataFlavors(): Array<DataFlavor> = flavorMap.keys.toTypedArray()

  override fun isDataFlavorSupported(flavor: DataFlavor): Boolean = flavor in flavorMap

  override fun getTransferData(flavor: DataFlavor): Any =
    flavorMap[flavor] ?: throw UnsupportedFlavorException(flavor)
}
