/*
 * Describes the JSON of one title's achievements as Gson-readable data classes. An
 * AchievementsResult holds a success flag and a nullable list of AchievementData, and each entry
 * nests its progression with requirements, its media assets and its rewards. The @SerializedName
 * annotations fix the JSON keys and enum spellings, so renaming a Kotlin property or constant
 * leaves the wire format unchanged. completionPercentage turns a requirement's digit strings into
 * a percentage.
 */
package app.api.achievements.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.util.Date

/**
 * Achievements of one title for one gamer. All types are Serializable, since Achievement holds
 * them and travels in an Intent.
 */
data class AchievementsResult(@SerializedName("success")
                              val success: Boolean,

                              @SerializedName("achievements")
                              val achievements: List<AchievementData>?) : Serializable

/**
 * One achievement with its state, the progress toward it, its images and what unlocking it
 * rewards; every field has a non-null Kotlin type.
 */
data class AchievementData(@SerializedName("name")
                           val name: String,

                           @SerializedName("description")
                           val description: String,

                           @SerializedName("progressState")
                           val progressState: ProgressState,

                           @SerializedName("progression")
                           val progression: AchievementProgression,

                           @SerializedName("mediaAssets")
                           val mediaAssets: List<AchievementAsset>,

                           @SerializedName("rewards")
                           val rewards: List<AchievementReward>) : Serializable

data class AchievementAsset(@SerializedName("url")
                            val url: String) : Serializable

/**
 * An achievement not yet unlocked carries timeUnlocked 0001-01-01.
 */
data class AchievementProgression(@SerializedName("requirements")
                                  val requirements: List<AchievementRequirement>,

                                  @SerializedName("timeUnlocked")
                                  val timeUnlocked: Date) : Serializable

/**
 * current and target are served as strings of digits.
 */
data class AchievementRequirement(@SerializedName("current")
                                  val current: String,

                                  @SerializedName("target")
                                  val target: String) : Serializable

/**
 * 40 of 100 gives 40.0.
 */
fun AchievementRequirement.completionPercentage() = current.toDouble() * 100 / target.toDouble()

/**
 * A reward pairs its kind with a value kept as the served string, not parsed into a number.
 */
data class AchievementReward(@SerializedName("type")
                             val type: RewardType,

                             @SerializedName("value")
                             val value: String) : Serializable

/**
 * The JSON strings Achieved, InProgress and NotStarted map to these three constants by their
 * serialized names, not by the constant names.
 */
enum class ProgressState {
    @SerializedName("Achieved") ACHIEVED,
    @SerializedName("InProgress") IN_PROGRESS,
    @SerializedName("NotStarted") NOT_STARTED
}

enum class RewardType {
    /**
     * Gamerscore is the only reward kind that has a constant here.
     */
    @SerializedName("Gamerscore") GAMERSCORE
}
