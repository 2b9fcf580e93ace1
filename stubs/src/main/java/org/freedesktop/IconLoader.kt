// Stands in for the StatusNotifierItem tray library (org.freedesktop.IconLoader): reads a tray icon frame for the IconPixmap property.
package org.freedesktop

import java.io.InputStream
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * One icon frame as the StatusNotifierItem protocol sends it (D-Bus `(iiay)`): width, height and
 * the ARGB32 pixels in network byte order.
 */
class Pixmap(
  @field:Position(0) @JvmField val width: Int,
  @field:Position(1) @JvmField val height: Int,
  @field:Position(2) @JvmField val pixels: ByteArray,
) : Struct()

object IconLoader {
  /**
   * Reads a raw ARGB32 frame of [width] x [height] pixels, 4 bytes a pixel in network byte order.
   */
  fun loadPixmap(width: Int, height: Int, input: InputStream): Pixmap = Pixmap(width, height, input.readBytes())
}
