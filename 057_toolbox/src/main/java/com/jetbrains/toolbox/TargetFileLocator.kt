/*
 * Builds the target file as a fixed-named child of the item's channel directory.
 */
package com.jetbrains.toolbox

import java.io.File

internal class TargetFileLocator private constructor()
{
    fun getTargetFile(item: ToolboxItem): File = File(item.channel.directory(), "")

}
