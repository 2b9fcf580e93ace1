package com.jetbrains.toolbox

// Directories to copy and to create, plus the vmoptions settings of a distribution.
data class InstallPlan(
    val directoriesToCopy: List<String>,
    val directoriesToCreate: List<String>,
    val additionalVmoptionsContent: String,
    val vmoptionsEnvironmentVariable: String
)
