/*
 * Defines one hook taking a NanoHTTPD session and returning a response or null.
 */
package com.jetbrains.toolbox.webserver

import fi.iki.elonen.NanoHTTPD

interface WebserverExtension {
    fun tryProcessSession(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response?
}
