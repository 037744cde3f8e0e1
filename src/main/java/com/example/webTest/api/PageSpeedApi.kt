/*
 * Declares a Retrofit interface that turns its arguments into a GET request to the runPagespeed
 * path.
 */
package com.example.webTest.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface PageSpeedApi {
    /**
     * Each element of categories is sent as its own category query parameter, and the request runs
     * only when the returned Call is executed.
     */
    @GET("runPagespeed")
    fun analyzePage(
        @Query("url") url: String,
        @Query("strategy") strategy: String,
        @Query("key") key: String,
        @Query("category") categories: List<String>
    ): Call<PageSpeedResponse>
}
