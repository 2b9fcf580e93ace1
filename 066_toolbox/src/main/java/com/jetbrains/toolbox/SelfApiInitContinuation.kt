/*
 * Emits an error response to messages(), and only after that emit returns signals initSignal.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.handlers.RequestRouter

private suspend fun Api.initSelfApi() {
    messages().emit(
        RequestRouter.createErrorResponse(
            strings[3],
            strings[2],
            ""
        )
    )
    initSignal.signal()
}
