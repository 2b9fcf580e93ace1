/*
 * A CustomizationResult that holds one OkHttp Request and compares by value.
 */
package com.jetbrains.toolbox.network

import okhttp3.Request

data class InterruptFurtherProcessing(val request: Request) : CustomizationResult
