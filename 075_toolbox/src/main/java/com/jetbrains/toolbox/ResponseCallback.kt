/*
 * Passes the two outcomes of a call to continuation, as Result.failure for an IOException and as
 * Result.success for a Kf response.
 */
package com.jetbrains.toolbox

import b.a.CD
import c.Jj
import c.Jl
import c.Kf
import java.io.IOException

public class ResponseCallback internal constructor(
  private val continuation: CD<Kf>
) : Jl {
  override fun a(
    call: Jj,
    e: IOException
  ) {
    if (continuation.g()) {
      return
    }
    continuation.a(Result.failure(e))
  }

  override fun a(
    call: Jj,
    response: Kf
  ) {
    continuation.a(Result.success(response))
  }
}
