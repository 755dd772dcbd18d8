/*
 * Holds the optional screenshot and achievement whose image the fullscreen presenter shows.
 */
package uk.velvavan.XboxDVR.fullscreenImage.model

import uk.velvavan.XboxDVR.achievements.model.Achievement
import uk.velvavan.XboxDVR.screenshots.model.Screenshot

class FullscreenImageViewModel(val screenshot: Screenshot?, val achievement: Achievement?) {
}
