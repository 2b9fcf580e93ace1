/*
 * Creates the named service through the handler's executor, fetching a new token from the token
 * supplier on each call.
 */
package com.jetbrains.toolbox.server

import d.Service

internal class CreateServiceLambda(private val handler: LocalHttpHandler, private val name: String) : () -> Service {
   override fun invoke(): Service {
      val tokenSupplier = this.handler.tokenSupplier.invoke()
      return this.handler.executor.create(this.name, null, tokenSupplier)
   }
}
