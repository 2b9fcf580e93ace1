/*
 * Stateless singleton ApplicationTag, so one shared instance serves every use.
 */
package com.jetbrains.toolbox.tools

object IntelliJBasedOrJBProduct: ApplicationTag
