/*
 * Declares the mod API calls for Retrofit and builds one shared client for them. Each method
 * returns a Call that the caller must execute or enqueue. Gson maps the JSON bodies to Mod and
 * CustomNative, while checkTds gets the raw text through the scalars converter. create builds the
 * OkHttp client with body logging and no redirect following, then caches the generated proxy for
 * later callers.
 */
package com.master.lui.oneblock.rest

import com.master.lui.oneblock.CustomNative
import com.master.lui.oneblock.model.Mod
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface RestApi {

    /**
     * A leading slash resolves against the host root and drops any path in BASE_URL.
     */
    @GET("/modsMasterFurniture")
    fun getAllAddons(@Query("sort") sort: String, @Query("page") page: Int): Call<ArrayList<Mod>>

    @GET("/skinsUnicorn")
    fun getSkins(@Query("title") title: String, @Query("page") page: Int): Call<ArrayList<Mod>>

    /**
     * Sends the whole Mod as a JSON body and gets back one Mod.
     */
    @POST("/pageMasterFurniture")
    fun getPage(@Body mod: Mod): Call<Mod>

    @GET("/customNative1")
    fun getCustom(): Call<CustomNative>

    /**
     * The URL argument replaces the base URL, and the String result is the raw response body.
     */
    @GET
    fun checkTds(@Url url: String): Call<String>

    companion object {
        // It is read only when the first create call builds the client, so a later change does not
        // affect the cached instance.
        var BASE_URL = "https://mods-api.example"

        @Volatile
        private var instance: RestApi? = null

        fun create(): RestApi {
            if (instance != null) {
                return instance!!
            }
            synchronized(this) {
                instance?.let { return it }
                val loggingInterceptor = HttpLoggingInterceptor()
                loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY

                val httpClient = OkHttpClient.Builder()
                // With redirects turned off, a 3xx response is returned to the caller as it is
                // instead of being followed.
                httpClient.followRedirects(false)
                httpClient.addInterceptor(loggingInterceptor)
                val client: OkHttpClient = httpClient.build()

                val retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()

                instance = retrofit.create(RestApi::class.java)
                return instance!!
            }
        }

    }
}
