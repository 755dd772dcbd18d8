/*
 * Holds one achievement's display data (texts, progress state and progression, media assets and
 * rewards) as an immutable data class, made Serializable so Java serialization can write it.
 */
package uk.velvavan.XboxDVR.achievements.model

import app.api.achievements.model.AchievementAsset
import app.api.achievements.model.AchievementProgression
import app.api.achievements.model.AchievementReward
import app.api.achievements.model.ProgressState
import java.io.Serializable

data class Achievement(
    val name: String,
    val description: String,
    val progressState: ProgressState,
    val progression: AchievementProgression,
    val mediaAssets: List<AchievementAsset>,
    val rewards: List<AchievementReward>) : Serializable
