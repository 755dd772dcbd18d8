/*
 * Lets repositories take their background and main-thread schedulers from outside rather than
 * fixing them.
 */
package uk.velvavan.XboxDVR.data

import io.reactivex.Scheduler

interface SchedulerProvider {
    fun io(): Scheduler

    fun mainThread(): Scheduler
}
