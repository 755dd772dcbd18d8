/*
 * Names three actions, share, save and edit, as enum constants.
 */
package uk.velvavan.XboxDVR.common.model

enum class ActionType {
    SHARE,
    SAVE,
    EDIT
}
