/*
 * Holds one progress snapshot, either for a single task or as an aggregate whose children are
 * per-task snapshots; ProgressManager fills eta in milliseconds.
 */
package com.jetbrains.toolbox

data class ProgressState(val id: String,
                         val title: String,
                         val subtitle: String,
                         val done: Long,
                         val total: Long,
                         val eta: Long,
                         val status: ProgressKind,
                         val cancellable: Boolean,
                         val finished: Boolean,
                         val message: String,
                         val children: List<ProgressState>) {
}
