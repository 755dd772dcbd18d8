package app.friends.api

import a.a.i

import d.a.a.e_2

import d.c.f
import d.c.s

import app.friends.dto.FriendsListResponseDTO

interface FriendsApi {
    /**
     * This empty companion object gives FriendsApi.Companion as a receiver for extension
     * functions.
     */
    companion object

    // XUID
    @f(a = "api/friends/new/xuid/{xuid}")
    fun getFriendsListForXUID(@s(a = "xuid") xuid: String): i<e_2<FriendsListResponseDTO>>
}
