/*
 * Maps a graphics configuration to the string form of its bounds rectangle, a printable form of
 * that display's position and size.
 */
package com.jetbrains.toolbox.demo

import java.awt.GraphicsConfiguration

internal object ToolboxWindowDisplayBounds : (GraphicsConfiguration) -> CharSequence {
    override operator fun invoke(configuration: GraphicsConfiguration): CharSequence {
        return configuration.bounds.toString()
    }
}
