/*
 * Builds a request by taking the handler's token supplier result, cast to String, and passing it
 * with the name to the session manager.
 */
package com.jetbrains.toolbox.http

internal class RequestFactory(private val handler: HttpRequestHandler, private val name: String) : () -> d.LH {
    operator override fun invoke(): d.LH {
        return create()
    }

    fun create(): d.LH {
        val token = HttpRequestHandler.getTokenSupplier(handler).invoke() as String
        return HttpRequestHandler.getSessionManager(handler).a(name, null, token)
    }
}
