/*
 * Turns an item's icon metadata into an absolute path resolved within the item's root directory,
 * or null when there is no icon or resolution throws.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class IconPathResolver {

    fun resolveIconPath(item: AppItem): String? {
        val iconMeta = item.a().L()
        if (iconMeta.i().isEmpty()) {
            return null
        }
        val file = try {
            FileUtils.resolveWithinRoot(File(item.l()),
                                        iconMeta.i())
        } catch (e: Throwable) {
            Logger.d(e)
            return null
        }
        return file.absolutePath
    }

    private constructor()
}
