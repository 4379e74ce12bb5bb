package com.sm.noisereducer.datalayers.retrofit

import com.common.module.model.AdDataResponse

import retrofit2.Call
import retrofit2.w.d_2
import retrofit2.w.p

/**
 * Returns a Call, so nothing is sent until the caller executes or enqueues it.
 */
interface ApiInterface {
    @d_2("/app/getAds")
    fun getServerAdsUsingAppKey(
        @p("appKey") appKey: String
    ): Call<AdDataResponse>
}
