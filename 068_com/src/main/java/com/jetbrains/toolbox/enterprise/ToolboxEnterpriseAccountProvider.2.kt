package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseSecureToken

val ToolboxEnterpriseSecureToken.authorizationHeader: String
    get() = "$tokenType $accessToken"
