package uk.velvavan.XboxDVR.gamesList.model

/**
 * Example: 250 of 1000 gives 25.0. A maxGamerscore of 0 gives NaN or Infinity.
 */
fun Game.completionPercentage() = (currentGamerscore.toDouble() / maxGamerscore.toDouble()) * 100
