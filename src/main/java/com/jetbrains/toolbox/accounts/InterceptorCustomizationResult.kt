/*
 * Exposes the customizer as a suspending call. It passes the response and the request that
 * produced it, and returns the customizer's result unchanged.
 */
package com.jetbrains.toolbox.accounts

import com.jetbrains.toolbox.network.CustomizationResult
import com.jetbrains.toolbox.network.UnauthorizedResponseAuthInterceptorCustomizer

import okhttp3.Request
import okhttp3.Response

private class InterceptorCustomizationResult
constructor(
    private val customizer: UnauthorizedResponseAuthInterceptorCustomizer,
    private val response: Response,
    private val originalRequest: Request,
) {
    suspend fun invoke(): CustomizationResult {
        return customizer.customize(response, originalRequest)
    }
}
