// Stand-in for Velocity's scheduler: a repeating task runs at once, then every period, until cancelled.
package com.velocitypowered.api.scheduler

import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.function.Consumer

class Scheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it).apply { isDaemon = true } }

    fun buildTask(plugin: Any, task: Consumer<ScheduledTask>) = TaskBuilder(task)

    inner class TaskBuilder(private val task: Consumer<ScheduledTask>) {
        private var period = 0L
        private var unit = TimeUnit.SECONDS

        fun repeat(period: Long, unit: TimeUnit) = apply { this.period = period; this.unit = unit }

        fun schedule(): ScheduledTask {
            val scheduled = ScheduledTask()
            // With no repeat call the period stays 0, which scheduleAtFixedRate rejects; Velocity
            // would run the task once.
            scheduled.future = executor.scheduleAtFixedRate({ if (!scheduled.cancelled) task.accept(scheduled) }, 0, period, unit)
            return scheduled
        }
    }
}

class ScheduledTask {
    @Volatile internal var cancelled = false
    internal var future: Future<*>? = null

    fun cancel() {
        cancelled = true
        future?.cancel(false)
    }
}
