/*
 * Builds a Retrofit client whose base URL comes from the myproxy.api.url system property, falling
 * back to Constants.BASE_URL_API.
 */
package io.myproxy.myopenproxy.network.api

import io.myproxy.myopenproxy.utils.Constants
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

  fun create(): Retrofit {

    // Each call builds a new instance; Gson converts JSON bodies, and the RxJava2 adapter lets
    // endpoints return Single.
    return Retrofit.Builder()
        .baseUrl(System.getProperty("myproxy.api.url", Constants.BASE_URL_API))
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
  }

}
