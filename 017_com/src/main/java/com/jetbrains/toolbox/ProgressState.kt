/*
 * Holds an immutable snapshot of one progress operation: title, type, step total, cancel flags,
 * optional error and finished flag. Hand-written equality and hashing cover all seven properties,
 * so two snapshots match only when every property does.
 */
package com.jetbrains.toolbox

data class ProgressState(
    val title: String,
    val type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL,
    val totalSteps: Long,
    val isCancelable: Boolean = true,
    val isCanceled: Boolean = false,
    val error: String? = null,
    val isFinished: Boolean = false,
) {

    /**
     * Folds each property in with the factor 31, with booleans adding 1 or 0 and a null error
     * adding 0. Two states that differ only in isFinished therefore hash exactly 1 apart.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + totalSteps.hashCode()
        result = 31 * result + (if (isCancelable) 1 else 0)
        result = 31 * result + (if (isCanceled) 1 else 0)
        result = 31 * result + (error?.hashCode() ?: 0)
        result = 31 * result + (if (isFinished) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProgressState) return false
        if (title != other.title) return false
        if (type != other.type) return false
        if (totalSteps != other.totalSteps) return false
        if (isCancelable != other.isCancelable) return false
        if (isCanceled != other.isCanceled) return false
        if (error != other.error) return false
        if (isFinished != other.isFinished) return false
        return true
    }
}
