package com.jetbrains.toolbox.enterprise.rest

import okhttp3.HttpUrl

/**
 * Adds the machine and Toolbox part of [request] as query parameters, under the names its JSON
 * form uses.
 */
fun HttpUrl.Builder.addEnterpriseSettingsRequest(request: EnterpriseSettingsRequest): HttpUrl.Builder =
  addQueryParameter("os", request.os)
    .addQueryParameter("osVersion", request.osVersion)
    .addQueryParameter("arch", request.arch)
    .addQueryParameter("toolboxVersion", request.toolboxBuildNumber.toString())
