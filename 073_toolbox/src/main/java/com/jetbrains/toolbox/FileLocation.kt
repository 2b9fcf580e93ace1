/*
 * Pairs an AppManifest settings value with a File for implementers to supply.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import java.io.File

interface FileLocation {
    val settings: AppManifest
    val file: File
}
