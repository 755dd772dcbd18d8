/*
 * Gson model of one games-list page, holding the server's success flag, the titles on that page
 * and the paging data.
 */
package app.achievements.dto

import app.screenshot.model.PagingInfoDTO
import com.google.gson.annotations.SerializedName

data class GamesListResponseDTO(@SerializedName("success")
                                val success: Boolean,

                                @SerializedName("titles")
                                val titles: List<GameDTO>?,

                                @SerializedName("pagingInfo")
                                val pagingInfo: PagingInfoDTO?)
