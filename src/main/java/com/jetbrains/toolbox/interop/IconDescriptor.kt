/*
 * Value record of four Long fields: width, height, size and id.
 */
package com.jetbrains.toolbox.interop

internal data class IconDescriptor(val width: Long, val height: Long, val size: Long, val id: Long)
