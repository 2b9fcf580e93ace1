/*
 * Picks a port number from the inclusive range 17563 to 32123, using the server's random source.
 */
package com.jetbrains.toolbox.http

import kotlin.random.Random

internal class RandomPortProvider(private val server: LocalHttpServer) : () -> Int? {
    override operator fun invoke(): Int? {
        return IntRange(17563, 32123).randomOrNull(LocalHttpServer.getDispatcher(server) as Random)
    }
}
