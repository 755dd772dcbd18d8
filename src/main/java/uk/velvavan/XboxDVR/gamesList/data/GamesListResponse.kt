/*
 * Holds one page of converted games and the token used to fetch the next page.
 */
package uk.velvavan.XboxDVR.gamesList.data

import uk.velvavan.XboxDVR.gamesList.model.Game

data class GamesListResponse(
        val titles: List<Game>,
        val continuationToken: String?
)
