/*
 * Declares two getters for implementers to provide: an AppDescriptor of settings and a File.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import java.io.File

interface PatchContext {
    fun getSettings(): AppDescriptor
    fun getFile(): File
}
