/*
 * Maps an InstalledTool to its ItemHandle, or returns null when none applies.
 */
package com.jetbrains.toolbox.server

import com.jetbrains.toolbox.InstalledTool

interface ItemHandleFactory {
	fun getHandle(item: InstalledTool): ItemHandle?
}
