/*
 * Hands the outcome of a KT call to a waiting continuation: an LM response resumes it normally,
 * while an IOException resumes it with that exception.
 */
package com.jetbrains.toolbox

import c.a.C_
import d.KT
import d.KV
import d.LM
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

public class ResponseCallback internal constructor(private val continuation: C_<LM>) :
    KV {
  public override fun a(call: KT, response: LM) {
    continuation.resume(response)
  }

  public override fun a(call: KT, e: IOException) {
    // Skip resuming when the waiting coroutine has already been cancelled.
    if (continuation.g()) {
      return
    }
    continuation.resumeWithException(e)
  }
}
