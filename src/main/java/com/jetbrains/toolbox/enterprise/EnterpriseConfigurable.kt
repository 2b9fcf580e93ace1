package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.ApplicationTag

/**
 * Tags the tools whose settings the IDE Services server can manage.
 */
object EnterpriseConfigurable : ApplicationTag
