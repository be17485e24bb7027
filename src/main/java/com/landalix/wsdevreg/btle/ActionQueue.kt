/*
 * Runs queued actions one at a time. add enqueues an action and tries to start the head of the
 * queue. An action that returns true keeps the queue held until someone calls next, and one that
 * returns false lets the queue move straight on.
 */
package com.landalix.wsdevreg.btle

import com.landalix.wsdevreg.L
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

class ActionQueue {

    private val queue = ArrayDeque<Action>()
    private val isExecuting = AtomicBoolean(false)

    fun add(action: Action) {
        L.d("Add action")
        queue.add(action)
        maybeExecute()
    }

    fun add(action: () -> Boolean) {
        L.d("Add lambda")
        add(object: Action {
            override fun execute(): Boolean {
                return action()
            }
        })
    }

    fun next() {
        L.d("Next!")
        isExecuting.set(false)
        maybeExecute()
    }

    private fun maybeExecute() {
        L.d("Maybe Execute, isExecuting: $isExecuting")
        // getAndSet claims the running slot in one step, so a call made while an action is pending
        // only enqueues.
        if (!isExecuting.getAndSet(true)) {
            val item = queue.poll()
            if (item != null) {
                val result = item.execute()
                if (!result) {
                    L.d("No result, calling next")
                    next()
                }
            } else {
                //queue was empty
                isExecuting.set(false)
            }
        }
    }

    interface Action {
        fun execute(): Boolean
    }

}
