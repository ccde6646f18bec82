package app.work.concurrent

import java.util.concurrent.Executor

/// Runs each command on the calling thread
internal enum class DirectExecutor : Executor {
  INSTANCE;

  /**
   * There is no queue or thread hop, so exceptions from the command reach the caller.
   */
  override fun execute(command: Runnable) {
    command.run()
  }

  override fun toString(): String {
    return "DirectExecutor"
  }
}
