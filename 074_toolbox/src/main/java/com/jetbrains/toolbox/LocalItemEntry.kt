/*
 * Ties a patch applier to a file as an ApplyListener. It exposes the item of the applier's
 * install, and its string form joins the install, working directory and patch list between fixed
 * text pieces.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import java.io.File

class LocalItemEntry(private val patchApplier: PatchApplier, override val file: File) : ApplyListener {
    companion object {
        private val patchStepPrefix = ""
        private val patchStepWorkDir = ""
        private val patchStepMiddle = ""
    }

    override val item: FeedItem = patchApplier.appInstall.item

    override fun toString(): String {
        val sb = StringBuilder()
        sb.append(patchStepPrefix)
        sb.append(patchApplier.appInstall)
        sb.append(patchStepWorkDir)
        sb.append(patchApplier.workDir)
        sb.append(patchStepMiddle)
        sb.append(patchApplier.patchList)
        sb.append(')')
        return sb.toString()
    }
}
