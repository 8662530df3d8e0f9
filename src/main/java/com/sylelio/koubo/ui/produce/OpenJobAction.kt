/*
 * A no-argument callback that passes its job's id to onOpenJob.
 */
package com.sylelio.koubo.ui.produce

import com.sylelio.koubo.demo.DemoJob

class OpenJobAction(
    private val onOpenJob: (String) -> Unit,
    private val job: DemoJob
) : () -> Unit {
    override fun invoke() {
        onOpenJob(job.id)
    }
}
