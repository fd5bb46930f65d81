/*
 * Wraps each RestApi call in a LiveData that the caller observes. load enqueues the Retrofit call
 * and posts either the extracted result or null, so a caller cannot tell a failed request from an
 * empty answer. Every public method builds a fresh RestApi instance and a fresh LiveData per call.
 */
package com.master.lui.oneblock.rest

import androidx.lifecycle.MutableLiveData
import com.master.lui.oneblock.CustomNative
import com.master.lui.oneblock.model.Mod
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Each call runs asynchronously; the LiveData gets the result, or null on any failure.
 */
class RestProvider {

    /**
     * RestApi follows no redirects, so a redirect's Location is posted; otherwise the body.
     */
    fun checkTds(url: String): MutableLiveData<String?> =
        load(RestApi.create().checkTds(url)) { it.headers()["Location"] ?: it.body() }

    fun getMods(sort: String, page: Int): MutableLiveData<ArrayList<Mod>?> =
        load(RestApi.create().getAllAddons(sort, page))

    fun getSkins(title: String, page: Int): MutableLiveData<ArrayList<Mod>?> =
        load(RestApi.create().getSkins(title, page))

    fun getMod(mod: Mod): MutableLiveData<Mod?> = load(RestApi.create().getPage(mod))

    fun getCustom(): MutableLiveData<CustomNative?> = load(RestApi.create().getCustom())

    /**
     * result picks the value from a finished response. By default that is the body, which Retrofit
     * leaves null for a non-2xx answer, so HTTP errors also post null.
     */
    private fun <T> load(call: Call<T>, result: (Response<T>) -> T? = { it.body() }): MutableLiveData<T?> {
        val data = MutableLiveData<T?>()
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                data.postValue(result(response))
            }

            override fun onFailure(call: Call<T>, t: Throwable) {
                data.postValue(null)
            }
        })
        // Returned before the call finishes; observers are only notified once one of the callbacks
        // posts.
        return data
    }
}
