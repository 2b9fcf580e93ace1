package com.jetbrains.toolbox.ipc

/** What settling the instance type at start gives: a [MainInstance] or a [SecondaryInstance]. */
interface IpcStartResult
