/*
 * Stand-in for the host engine's binary messenger and task queue (the engine is not rebuilt). It
 * keeps one handler per channel name and delivers each sent message to it in process, handing the
 * handler's reply back to the sender's reply callback; a channel without a handler replies null.
 */
package unnamed

import java.nio.ByteBuffer
import java.util.concurrent.Executor

open class Messenger {
    fun interface Handler {
        fun onMessage(message: ByteBuffer?, reply: Reply)
    }

    fun interface Reply {
        fun reply(reply: ByteBuffer?)
    }

    private val handlers = HashMap<String, Pair<Handler, TaskQueue?>>()

    open fun send(channel: String, message: ByteBuffer?, reply: Reply?) {
        val entry = handlers[channel]
        if (entry == null) {
            reply?.reply(null)
            return
        }
        val task = Runnable { entry.first.onMessage(message, Reply { answer -> reply?.reply(answer) }) }
        val queue = entry.second
        if (queue != null) queue.executor.execute(task) else task.run()
    }

    fun setHandler(channel: String, handler: Handler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = Pair(handler, null)
    }

    fun setHandlerOnQueue(channel: String, handler: Handler?, queue: TaskQueue) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = Pair(handler, queue)
    }
}

/** Stand-in for the host's background task queue: handlers registered on it run on its executor. */
class TaskQueue(val executor: Executor)
