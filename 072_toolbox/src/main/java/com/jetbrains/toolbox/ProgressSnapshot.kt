/*
 * Value holder for one progress view: text fields, byte counts, ETA, status flags and nested child
 * snapshots of the same shape.
 */
package com.jetbrains.toolbox

data class ProgressSnapshot(
    val title: String,
    val text: String,
    val description: String,
    val completed: Long,
    val total: Long,
    val eta: Long,
    val status: Priority,
    val cancellable: Boolean,
    val active: Boolean,
    val footer: String,
    val children: List<ProgressSnapshot>
)
