/*
 * Builds the lifecycle state machine for an external tool process, starting in NoProcess. A
 * process is launched, discovered through a connection, or discovered through status, and in each
 * case it becomes ProcExists when an Attach event arrives. Status events then move it between
 * ToolActive and ToolError, and StatusTimeout or Discover return it to ProcExists. A Shutdown
 * request moves it to Exiting, which holds the state it left, and Exit or Failure then end it.
 * Inside each on block, the receiver is the current state and `it` is the event, so values can
 * come from either one.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState

/**
 * Each call builds a new machine. The type arguments are the state, the event and the two event
 * subtypes Queueable and Multiqueueable, and the Multiqueueable class is passed to the builder.
 */
fun toolProcessStateMachine(): StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable> =
    StateMachine.Builder<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>(
        ToolProcessState.NoProcess,
        ToolProcessEvent.Multiqueueable::class,
    ).run {
        state<ToolProcessState.NoProcess> {
            on<ToolProcessEvent.Launch> {
                // Launching keeps every launch parameter from the event, so later handlers can
                // read channelId from the state itself.
                ToolProcessState.Launching(
                    it.channelId,
                    it.projectPath,
                    it.runAs,
                    it.launchArguments,
                    it.handleOut,
                    it.handleErr,
                    it.toolParametersOverride,
                )
            }
            on<ToolProcessEvent.Discover> {
                // Only the connection is known here; pid and channelId arrive later with Attach.
                ToolProcessState.Discovering(connection = it.connection)
            }
            on<ToolProcessEvent.DiscoverViaStatus> {
                ToolProcessState.DiscoveringViaStatus(it.channelId, it.pid)
            }
        }

        state<ToolProcessState.Launching> {
            // The new ProcExists takes its pid from the event but its channelId from the Launching
            // state. It starts with no connection and no remote-dev status.
            on<ToolProcessEvent.Attach> {
                ToolProcessState.ProcExists(
                    it.pid,
                    channelId,
                    null,
                    null,
                )
            }
            on<ToolProcessEvent.Failure> {
                // The middle flag is always false before attach. Only Exiting derives it from
                // remoteDevStatus.
                ToolProcessState.Failed(channelId, false, it.cause)
            }
        }

        state<ToolProcessState.Discovering> {
            // This is the only path before attach that carries a connection into ProcExists. Both
            // pid and channelId come from the Attach event.
            on<ToolProcessEvent.Attach> {
                ToolProcessState.ProcExists(
                    pid = it.pid,
                    channelId = it.channelId,
                    connection = connection,
                    remoteDevStatus = null,
                )
            }
            on<ToolProcessEvent.Failure> {
                // Null is passed as the channel because this state was built from a connection
                // alone.
                ToolProcessState.Failed(null, false, it.cause)
            }
        }

        state<ToolProcessState.DiscoveringViaStatus> {
            // Attach takes channelId from the event, while Failure below uses the state's own
            // channelId.
            on<ToolProcessEvent.Attach> {
                ToolProcessState.ProcExists(
                    it.pid,
                    it.channelId,
                    null,
                    null,
                )
            }
            on<ToolProcessEvent.Failure> {
                ToolProcessState.Failed(channelId, false, it.cause)
            }
        }

        // In ProcExists the process is known but no status has been accepted yet, so the next
        // Status event decides between ToolActive and ToolError.
        state<ToolProcessState.ProcExists> {
            on<ToolProcessEvent.Discover> {
                // A new connection replaces the old one without leaving ProcExists.
                copy(connection = it.connection)
            }

            on<ToolProcessEvent.StatusTimeout> {
                // Keep the current state
                this
            }

            on<ToolProcessEvent.Status> {
                // Projects and remoteDevStatus come from the event, while pid, channelId and
                // connection come from the current state.
                when (it.state) {
                    is ToolProcessEvent.Status.ProcState.Ok ->
                        ToolProcessState.ToolActive(
                            pid,
                            channelId,
                            connection = connection,
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                    is ToolProcessEvent.Status.ProcState.Error ->
                        ToolProcessState.ToolError(
                            pid,
                            channelId,
                            connection = connection,
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { message ->
                copy(channelId = message.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> {
                // Exiting keeps the whole current state so that a later request or Exit can still
                // reach its channelId and remote-dev status.
                ToolProcessState.Exiting(it.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                // The flag is true only if a remote-dev status was recorded. For example, if a
                // Status event set a non-null remoteDevStatus and a StatusTimeout then returned to
                // ProcExists, the status survives, so Exit yields true.
                ToolProcessState.Exited(channelId, remoteDevStatus != null)
            }
        }

        // ToolActive and ToolError react to the same events and differ only in which Status result
        // keeps the state in place.
        state<ToolProcessState.ToolActive> {
            on<ToolProcessEvent.Discover> {
                // Going back to ProcExists drops the project list but keeps the remote-dev status,
                // so a later Exit still reports it.
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    connection = it.connection,
                    remoteDevStatus = remoteDevStatus,
                )
            }

            on<ToolProcessEvent.StatusTimeout> {
                // A missed status demotes the process to ProcExists, so the next Status event must
                // choose the health state again.
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    connection = connection,
                    remoteDevStatus = remoteDevStatus,
                )
            }

            on<ToolProcessEvent.Status> {
                // An Ok status updates the data in place; an Error status switches to ToolError
                // with the same pid, channel and connection.
                when (it.state) {
                    is ToolProcessEvent.Status.ProcState.Ok ->
                        copy(
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                    is ToolProcessEvent.Status.ProcState.Error ->
                        ToolProcessState.ToolError(
                            pid,
                            channelId,
                            connection = connection,
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { message ->
                copy(channelId = message.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> {
                ToolProcessState.Exiting(it.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                ToolProcessState.Exited(channelId, remoteDevStatus != null)
            }
        }

        state<ToolProcessState.ToolError> {
            on<ToolProcessEvent.Discover> {
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    connection = it.connection,
                    remoteDevStatus = remoteDevStatus,
                )
            }

            on<ToolProcessEvent.StatusTimeout> {
                ToolProcessState.ProcExists(
                    pid,
                    channelId,
                    connection = connection,
                    remoteDevStatus = remoteDevStatus,
                )
            }

            on<ToolProcessEvent.Status> {
                // This mirrors ToolActive, except that here an Error status updates in place and
                // Ok switches states.
                when (it.state) {
                    is ToolProcessEvent.Status.ProcState.Ok ->
                        ToolProcessState.ToolActive(
                            pid,
                            channelId,
                            connection = connection,
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                    is ToolProcessEvent.Status.ProcState.Error ->
                        copy(
                            projects = it.projects,
                            remoteDevStatus = it.remoteDevStatus,
                        )
                }
            }

            on<ToolProcessEvent.InjectChannelId> { message ->
                copy(channelId = message.channelId)
            }

            on<ToolProcessEvent.Request.Shutdown> {
                ToolProcessState.Exiting(it.forced, this)
            }

            on<ToolProcessEvent.Exit> {
                ToolProcessState.Exited(channelId, remoteDevStatus != null)
            }
        }

        // Exit and Failure end in Terminated; a later shutdown request (a forced one after an
        // unanswered graceful one) exits again around the same previous state.
        state<ToolProcessState.Exiting> {
            on<ToolProcessEvent.Request.Shutdown> {
                // The new Exiting reuses previousState instead of wrapping the current Exiting, so
                // repeated requests never nest. For example, a graceful request followed by a
                // forced one gives Exiting(true, the ToolActive it first left).
                ToolProcessState.Exiting(it.forced, previousState)
            }

            on<ToolProcessEvent.Exit> {
                ToolProcessState.Exited(channelId, remoteDevStatus != null)
            }

            on<ToolProcessEvent.Failure> {
                // Unlike Failure before attach, the flag here reflects whether a remote-dev status
                // was known.
                ToolProcessState.Failed(channelId, remoteDevStatus != null, it.cause)
            }
        }

        // The built machine starts in the NoProcess state given to the builder.
        build()
    }
