/*
 * Builds the relative path vendor/dataDirectoryName for a product, or null when either value is
 * missing.
 */
package com.jetbrains.toolbox.intellij

import com.jetbrains.toolbox.tools.model.IntelliJProductInfo
import okio.Path
import okio.Path.Companion.toPath

fun IntelliJProductInfo.getPathFragment() : Path? {
    return productVendor?.toPath()?.resolve(dataDirectoryName ?: return null) ?: return null
}
