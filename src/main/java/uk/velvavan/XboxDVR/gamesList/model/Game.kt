/*
 * Holds an immutable, Serializable summary of one title's achievements, with a helper that gives
 * gamerscore completion as a percentage.
 */
package uk.velvavan.XboxDVR.gamesList.model

import java.io.Serializable
import java.util.Date

data class Game(
        val titleId: Int,
        val name: String,
        val titleType: String,
        val lastUnlock: Date,
        val earnedAchievments: Int,
        val currentGamerscore: Int,
        val maxGamerscore: Int
) : Serializable

/**
 * For example, 250 of 1000 gives 25.0. Using doubles avoids integer division, and 0 of 0 gives
 * NaN.
 */
fun Game.completionPercentage() = (currentGamerscore.toDouble() / maxGamerscore.toDouble()) * 100
