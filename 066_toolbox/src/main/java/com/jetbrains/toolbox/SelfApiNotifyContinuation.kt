/*
 * Forwards a connection to notifyApp under strings[1], cast to ApplicationStrings.
 */
package com.jetbrains.toolbox

private suspend fun Api.notifyConnection(connection: ConnectionInfo) {
    notifyApp(strings[1], connection as ApplicationStrings)
}
