/*
 * Plain holder for one task's fields: id and cancelled are fixed, offset and counter can be
 * replaced only inside the class, and the rest are publicly writable. counter and cancelled are
 * atomics shared with whoever passed them in.
 */
package com.jetbrains.toolbox

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class TaskState(
    id: String,
    offset: Long,
    origin: KeyValuePair,
    counter: AtomicLong,
    deadline: Long,
    handler: TaskStatus,
    path: String,
    active: Boolean,
    cancelled: AtomicBoolean
) {
    val id: String = id
    var offset: Long = offset
        private set
    var origin: KeyValuePair = origin
    var counter: AtomicLong = counter
        private set
    var deadline: Long = deadline
    var handler: TaskStatus = handler
    var path: String = path
    var active: Boolean = active
    val cancelled: AtomicBoolean = cancelled
}
