/*
 * Returns an installed tool's first EnterpriseToolExtension extension, or null if none exists.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.tools.model.InstalledTool

val InstalledTool.enterpriseExtension: EnterpriseToolExtension?
    get() = extensions.asSequence().filterIsInstance<EnterpriseToolExtension>().firstOrNull()
