package com.jetbrains.toolbox.network

import okhttp3.Interceptor

/** An interceptor that adds an account's authorization to the requests it applies to. */
fun interface AuthInterceptor : Interceptor
