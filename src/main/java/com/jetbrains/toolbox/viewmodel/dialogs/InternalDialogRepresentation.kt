package com.jetbrains.toolbox.viewmodel.dialogs

/** A dialog on screen: its view model and how to wait until it is closed. */
internal class InternalDialogRepresentation(val viewModel: DialogViewModel, val awaitClosed: suspend () -> Unit)
