/*
 * Holds the name, version, build and download details of one tool distribution.
 */
package com.jetbrains.toolbox.ui.components.tools

import com.jetbrains.toolbox.platform.build.number.BuildNumber

/**
 * downloadSize may be null, and vendorInstalled is false unless passed.
 */
data class ToolDistributionInfo(val toolName: String, val version: String, val build: BuildNumber, val downloadSize: Long?, val vendorInstalled: Boolean = false)
