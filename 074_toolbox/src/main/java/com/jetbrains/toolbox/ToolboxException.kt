/*
 * Throwable whose constructor requires a non-null detail message.
 */
package com.jetbrains.toolbox

class ToolboxException(detailMessage: String) : Throwable(detailMessage)
