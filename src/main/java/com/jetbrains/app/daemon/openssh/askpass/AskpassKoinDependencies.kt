package com.jetbrains.app.daemon.openssh.askpass

/**
 * The qualifier names of the values the host registers for the askpass module, under the package
 * name the host imports; it is the enum of com.jetbrains.toolbox.opensshAskpass.
 */
internal typealias AskpassKoinDependencies = com.jetbrains.toolbox.opensshAskpass.AskpassKoinDependencies
