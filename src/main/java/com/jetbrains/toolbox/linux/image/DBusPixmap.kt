package com.jetbrains.toolbox.linux.image

import java.io.InputStream
import org.freedesktop.dbus.Struct
import org.freedesktop.dbus.annotations.Position

/**
 * One icon frame as the StatusNotifierItem protocol sends it (D-Bus `(iiay)`): width, height and
 * the ARGB32 pixels in network byte order.
 */
class DBusPixmap(
  @field:Position(0) @JvmField val width: Int,
  @field:Position(1) @JvmField val height: Int,
  @field:Position(2) @JvmField val pixels: ByteArray,
) : Struct() {
  companion object
}

/**
 * Reads a raw ARGB32 frame of [width] x [height] pixels, 4 bytes a pixel in network byte order.
 */
fun DBusPixmap.Companion.loadPixmap(width: Int, height: Int, input: InputStream): DBusPixmap = DBusPixmap(width, height, input.readBytes())
