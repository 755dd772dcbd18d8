package uk.velvavan.XboxDVR.data

import a.a.h_2

/**
 * Default provider. ClipsPresenter creates one directly.
 */
class AppSchedulerProvider : SchedulerProvider {
    override fun io(): h_2 = a.a.g.a_2.a()

    override fun mainThread(): h_2 = a.a.a.b.a_2.a()
}
