// Stand-in for a library's job runner: it runs the pending job.
package com.byazt.no

class PendingJob(val work: Runnable)

object JobRunner {
    fun runJob(job: PendingJob) = job.work.run()
}
