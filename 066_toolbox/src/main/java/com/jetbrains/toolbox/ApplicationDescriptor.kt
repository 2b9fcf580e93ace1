/*
 * Bundles an application's ApplicationInfo with its DialogTexts into one serializable data class
 * built on ApplicationStrings.
 */
package com.jetbrains.toolbox

import c.b.Serializable
import com.jetbrains.toolbox.serialization.ApplicationInfo
import com.jetbrains.toolbox.serialization.DialogTexts

@Serializable
data class ApplicationDescriptor(
    private val application: ApplicationInfo,
    private val settings: DialogTexts
) : ApplicationStrings()
