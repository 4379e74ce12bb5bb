/*
 * Builds Retrofit instances on first use and caches them in companion fields for reuse. All of
 * them share one OkHttp client, which has 60-second timeouts and a body-level logging interceptor.
 * The general and ad instances point at the same base URL, and the consent instance uses its own
 * host and port. Each create method turns one of these instances into an implementation of a given
 * interface.
 */
package com.sm.noisereducer.datalayers.retrofit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitProvider {

    companion object {
        // The ad server; the setting "ad.base.url" points it elsewhere (e.g. a test server on this machine).
        private val adBaseUrl: String = System.getProperty("ad.base.url", "https://api-host.example/")
        private var okHttpClient: OkHttpClient? = null
        private var retrofitConsent: Retrofit? = null
        /**
         * The getter builds the instance on first access and stores it, so later calls return the
         * same object. The private setter keeps other code from replacing it.
         */
        var retrofit: Retrofit? = null
            get() = field ?: Retrofit.Builder()
                .baseUrl(adBaseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build().also { field = it }
            private set

        private var adRetrofit: Retrofit? = null
            get() = field ?: Retrofit.Builder()
            .baseUrl(adBaseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build().also { field = it }

        /**
         * The client is built once, when first read, and then reused by every Retrofit instance
         * here.
         */
        private val httpClient: OkHttpClient?
            get() {
                if (okHttpClient == null) {
                    val builder = OkHttpClient.Builder()
                    builder.connectTimeout(60, TimeUnit.SECONDS)
                    builder.readTimeout(60, TimeUnit.SECONDS)
                    builder.addInterceptor(loggingInterceptor)
                    okHttpClient = builder.build()
                }
                return okHttpClient
            }

        private val loggingInterceptor: HttpLoggingInterceptor = run {
            // The logger lambda is empty, so lines produced at BODY level are passed to it and not
            // written anywhere.
            val logging: HttpLoggingInterceptor = HttpLoggingInterceptor { }
            logging.level = HttpLoggingInterceptor.Level.BODY
            logging
        }

        private val retrofitForConsent: Retrofit?
            get() = retrofitConsent ?: Retrofit.Builder()
            .baseUrl("https://consent-host.example:8081/")
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build().also { retrofitConsent = it }

        fun <S> createService(serviceClass: Class<S>): S {
            // The getter never returns null, so the null assertion does not fire here.
            return retrofit?.create(serviceClass)!!
        }

        fun <S> createAdService(serviceClass: Class<S>): S {
            return adRetrofit?.create(serviceClass)!!
        }

        fun <S> createConsentService(serviceClass: Class<S>): S {
            return retrofitForConsent?.create(serviceClass)!!
        }
    }
}
