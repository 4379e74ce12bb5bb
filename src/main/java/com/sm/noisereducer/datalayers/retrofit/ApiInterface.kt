/*
 * Retrofit declaration for fetching ad data with an app key.
 */
package com.sm.noisereducer.datalayers.retrofit

import com.common.module.model.AdDataResponse

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface ApiInterface {
    /**
     * Because the path starts with "/", Retrofit resolves it from the host root and drops any path
     * in the base URL.
     */
    @GET("/app/getAds")
    fun getServerAdsUsingAppKey(
        @Query("appKey") appKey: String
    ): Call<AdDataResponse>
}
