package uk.velvavan.XboxDVR.data

import a.a.h_2

/**
 * Repositories take their io and main-thread choices from this interface, so they can be given a
 * different provider.
 */
interface SchedulerProvider {
    fun io(): h_2

    fun mainThread(): h_2
}
