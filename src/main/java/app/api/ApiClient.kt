/*
 * Builds Retrofit service proxies against a base URL read from a system property. createService
 * parses bodies with the Gson instance it is given and exposes calls as RxJava 2 types.
 * createDownloadService adds no converter and instead wraps every response body in
 * ProgressResponseBody, so the listener hears each read as the body is consumed.
 */
package app.api

import app.api.progress.ProgressListener
import app.api.progress.ProgressResponseBody
import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the REST services. The server's address is the system property `xboxdvr.api.url`.
 */
object ApiClient {

    /**
     * This is a getter rather than a stored value, so each service built reads the property anew,
     * and the localhost default applies when the property is unset.
     */
    private val baseUrl: String
        get() = System.getProperty("xboxdvr.api.url", "http://localhost:8080/")

    fun <T> createService(service: Class<T>, gson: Gson): T =
            Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(service)

    /**
     * The client reports the progress of each response body as it is read.
     */
    fun <T> createDownloadService(service: Class<T>, listener: ProgressListener): T {
        val client = OkHttpClient.Builder()
                .addNetworkInterceptor { chain ->
                    val response = chain.proceed(chain.request())
                    response.newBuilder().body(ProgressResponseBody(response.body()!!, listener)).build()
                }
                .build()
        return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(service)
    }
}
