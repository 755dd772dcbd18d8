/*
 * Holds the mapped achievements that the presenter shows on a successful load.
 */
package uk.velvavan.XboxDVR.achievements.data

import uk.velvavan.XboxDVR.achievements.model.Achievement

data class AchievementsResponse(
        val achievements: List<Achievement>
)
