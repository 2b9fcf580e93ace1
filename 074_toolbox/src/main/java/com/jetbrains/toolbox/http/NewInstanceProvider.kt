/*
 * Singleton factory that builds a fresh LocalHttpServer each time it is invoked.
 */
package com.jetbrains.toolbox.http

internal class NewInstanceProvider private constructor() : () -> LocalHttpServer {
    companion object {
        val instance: NewInstanceProvider = NewInstanceProvider()
    }

    override operator fun invoke(): LocalHttpServer {
        return LocalHttpServer()
    }
}
