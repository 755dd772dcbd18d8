/*
 * Wraps a list of game clips under one videos property.
 */
package uk.velvavan.XboxDVR.clips.model

class GameClipList(val videos: List<GameClip>)
