/*
 * One page of screenshot results, with a flag telling whether more pages follow.
 */
package uk.velvavan.XboxDVR.screenshots.model

class ScreenshotPage(val hasMore: Boolean, val screenshots: List<Screenshot>
)
