/*
 * Hands out progress objects with increasing ids, starting at 1, and announces each new one on a
 * shared flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.LocalizableString
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.concurrent.atomic.AtomicInteger

class ProgressManager {

    private val myIdGenerator = AtomicInteger()

    /**
     * A default MutableSharedFlow has no replay or buffer. emit waits for current subscribers, and
     * a progress created while none is listening is not seen by later ones.
     */
    private val _progresses = MutableSharedFlow<ActionProgress>()
    val progresses: SharedFlow<ActionProgress> = _progresses.asSharedFlow()

    suspend fun createProgress(taskName: LocalizableString, type: ActionProgress.ProgressType = ActionProgress.ProgressType.NORMAL, cancelable: Boolean = true, size: Long = 1L): ActionProgress =
        ActionProgress(
            myIdGenerator.incrementAndGet(),
            taskName,
            type,
            cancelable,
            size
        ).also { _progresses.emit(it) }
}
