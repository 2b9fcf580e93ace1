/*
 * Checks whether an installed item's executable can be found inside its directory and whether a
 * patch has the accepted status. Each check becomes a plain true or false for callers.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import java.io.File

class PatchValidator {

    companion object {
        private val missingPathMessage = ""
        private const val outsideAppMessage = ""
        private val notFileMessage = ""
        private val rejectedPatchPrefix = ""
        private val requiredStatus = ""
    }

    fun canResolve(item: AppItem): Boolean {
        // Any Throwable raised while resolving, including an IOException from computing canonical
        // paths, yields false instead of propagating.
        try {
            resolveItemFile(item, item.file)
            return true
        } catch (th: Throwable) {
            return false
        }
    }

    fun canApply(item: Artifact2): Boolean {
        try {
            validatePatch(item)
            return true
        } catch (th: Throwable) {
            return false
        }
    }

    private fun resolveItemFile(myBaseImage: AppItem, appPath: File): File {
        val executablePath = myBaseImage.item.executable?.relativePath

        if (executablePath.isNullOrEmpty()) {
            throwWrapped(missingPathMessage)
        }

        val appItemFile = File(appPath, executablePath)
        // The resolved file has to stay inside the application directory.
        if (!appItemFile.canonicalPath.startsWith(appPath.canonicalPath + File.separator)) {
            throwWrapped(outsideAppMessage)
        }
        if (!appItemFile.isFile) {
            throwWrapped(notFileMessage)
        }

        return appItemFile
    }

    private fun validatePatch(patch: Artifact2) {
        val status = patch.status
        if (status != requiredStatus) {
            throwWrapped("$rejectedPatchPrefix$status")
        }
    }
}
