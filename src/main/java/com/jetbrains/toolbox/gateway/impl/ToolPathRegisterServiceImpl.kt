package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.gateway.ToolPathRegisterService

/** The locator's [ToolPathRegisterService]; it has no members for a caller to use. */
class ToolPathRegisterServiceImpl : ToolPathRegisterService
