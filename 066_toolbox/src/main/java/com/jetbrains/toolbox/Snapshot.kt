/*
 * Pairs a list of project requests with a numeric version.
 */
package com.jetbrains.toolbox

data class Snapshot(val items: List<ProjectRequest>, val version: Long)
