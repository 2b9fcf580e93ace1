/*
 * Callback taking an optional Throwable that closes the wrapped Resource and swallows any
 * Throwable the close throws.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import resource.Resource

internal class CloseQuietlyCallback(
  private val target: Resource
) : Lambda<Unit>(1), (Throwable?) -> Unit {

    override fun invoke(exception: Throwable?) {
      try {
         target.close()
      } catch (ignored: Throwable) {
      }
   }
}
