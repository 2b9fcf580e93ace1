/*
 * Describes a candidate file with its name, hash and size; the private start and end still count
 * in equality.
 */
package com.jetbrains.toolbox

import java.io.File

internal data class ToolCandidate(
    val file: File,
    private val start: Int,
    private val end: Int,
    val name: String,
    val hash: String,
    val size: Int,
)
