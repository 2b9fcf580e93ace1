package com.jetbrains.toolbox.opensshAskpass

/**
 * A started askpass service, under the name the toolbox's ssh code imports; it is
 * com.jetbrains.app.daemon.openssh.askpass's.
 */
typealias AskpassService = com.jetbrains.app.daemon.openssh.askpass.AskpassServiceInfo

typealias AskpassServiceStarter = com.jetbrains.app.daemon.openssh.askpass.AskpassServiceStarter

typealias AskpassHandler = com.jetbrains.app.daemon.openssh.askpass.AskpassHandler
