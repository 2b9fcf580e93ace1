/*
 * Declares a hook through which an authentication scheme writes itself into a RequestConfig of any
 * body type.
 */
package com.jetbrains.jcp.client.auth

import com.jetbrains.jcp.client.infrastructure.RequestConfig

interface Authentication {
    fun apply(requestConfig: RequestConfig<*>)
}
