/*
 * Holds the copy and create directory lists plus vmoptions settings.
 */
package com.jetbrains.toolbox

data class InstallLayout(val directoriesToCopy: List<String>, val directoriesToCreate: List<String>, val additionalVmoptionsContent: String, val vmoptionsEnvironmentVariable: String)
