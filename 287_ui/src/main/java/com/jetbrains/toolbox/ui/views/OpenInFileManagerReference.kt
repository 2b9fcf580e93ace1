/*
 * Adapts the view model's openInFileManager into a plain (Path) -> Unit value that also carries
 * function-reference metadata: arity 1, the view model as receiver, and its owning class, name and
 * JVM signature.
 */
package com.jetbrains.toolbox.ui.views

import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import okio.Path

// Bound reference to LeftoverIDEDirectoriesViewModel.openInFileManager
private class OpenInFileManagerReference(viewModel: LeftoverIDEDirectoriesViewModel) :
    (Path) -> Unit, FunctionReferenceImpl(
    1,
    viewModel,
    LeftoverIDEDirectoriesViewModel::class.java,
    "openInFileManager",
    "openInFileManager(Lokio/Path;)V",
    0
) {
    /**
     * Calls through the stored receiver, which is the view model given to the constructor.
     */
    override fun invoke(path: Path) {
        (this.receiver as LeftoverIDEDirectoriesViewModel).openInFileManager(path)
    }
}
