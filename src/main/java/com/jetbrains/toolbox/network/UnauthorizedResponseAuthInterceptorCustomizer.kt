/*
 * A suspending hook that takes a response and its authorized request and returns a
 * CustomizationResult.
 */
package com.jetbrains.toolbox.network

import okhttp3.Request
import okhttp3.Response

interface UnauthorizedResponseAuthInterceptorCustomizer {
    suspend fun customize(response: Response, requestWithAuth: Request): CustomizationResult
}
