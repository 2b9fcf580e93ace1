/*
 * Factory function that returns a new ServerHost on every call.
 */
package com.jetbrains.toolbox.server

internal object StateFactory : () -> ServerHost {

    override fun invoke(): ServerHost = ServerHost()
}
