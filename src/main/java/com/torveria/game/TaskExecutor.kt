/*
 * Runs tasks on a cached pool, which reuses idle threads and creates new ones when all are busy.
 */
package com.torveria.game

import java.util.concurrent.Executors

object TaskExecutor {
    private val executor = Executors.newCachedThreadPool()

    fun execute(task: Runnable) {
        executor.execute(task)
    }
}
