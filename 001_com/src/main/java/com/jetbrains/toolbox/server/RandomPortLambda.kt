/*
 * Picks a port from 17563 to 32123 inclusive, using the host's scheduler as the random source.
 */
package com.jetbrains.toolbox.server

internal class RandomPortLambda(private val host: ServerHost) : () -> Int? {
   override fun invoke(): Int? {
      return IntRange(17563, 32123).random(this.host.getScheduler())
   }
}
