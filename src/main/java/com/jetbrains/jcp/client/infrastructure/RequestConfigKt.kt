/*
 * Lists the HTTP methods treated as carrying no request body and exposes supportsRequestBody as
 * their complement.
 */
@file:JvmName("RequestConfigKt")

package com.jetbrains.jcp.client.infrastructure

import io.ktor.http.HttpMethod

private val REQUESTS_WITHOUT_BODY = setOf(
    HttpMethod.Get,
    HttpMethod.Head,
    HttpMethod.Options,
    HttpMethod("TRACE"),
)

/**
 * For example, Post and Delete give true, while Get and Head give false.
 */
internal val HttpMethod.supportsRequestBody: Boolean
    get() = !REQUESTS_WITHOUT_BODY.contains(this)
