/*
 * Supplies RxJava's shared I/O pool for background work and the Android main-thread scheduler for
 * results.
 */
package uk.velvavan.XboxDVR.data

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AppSchedulerProvider : SchedulerProvider {
    override fun io(): Scheduler = Schedulers.io()

    override fun mainThread(): Scheduler = AndroidSchedulers.mainThread()
}
