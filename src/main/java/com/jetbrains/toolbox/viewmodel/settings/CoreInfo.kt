/*
 * An immutable record of CPU architecture, core count, optional RAM size and optional low-resource
 * warning.
 */
package com.jetbrains.toolbox.viewmodel.settings

data class CoreInfo(val cpuArch: String, val cpuCores: Int, val ramBytes: Long?, val lowResourceWarning: String?)
