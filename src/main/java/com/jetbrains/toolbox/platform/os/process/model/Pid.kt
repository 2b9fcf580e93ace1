package com.jetbrains.toolbox.platform.os.process.model

import kotlinx.serialization.Serializable

/** The id of an operating-system process. */
@Serializable
@JvmInline
value class Pid(val value: Long) {
  constructor(value: Int) : this(value.toLong())
}
