package app.achievements.dto

import com.google.gson.annotations.SerializedName
import java.util.Date

/**
 * Data model for single game entry
 */
data class GameDTO(@SerializedName("titleId")
                   val titleId: Int,

                   @SerializedName("name")
                   val name: String?,

                   @SerializedName("titleType")
                   val titleType: String?,

                   @SerializedName("lastUnlock")
                   val lastUnlock: Date?,

                   @SerializedName("earnedAchievements")
                   val earnedAchievements: Int?,

                   @SerializedName("currentGamerscore")
                   val currentGamerscore: Int?,

                   @SerializedName("maxGamerscore")
                   val maxGamerscore: Int?)
