/*
 * Declares the HTTP endpoints for registering, logging in and reading the profile, and for
 * listing, adding and renaming devices and fetching a certificate, all sent as POST; each call
 * returns an RxJava Single that emits one parsed reply or an error.
 */
package io.myproxy.myopenproxy.network.api

import io.myproxy.myopenproxy.network.model.RequestDeviceAdd
import io.myproxy.myopenproxy.network.model.ResponseDeviceAdd
import io.myproxy.myopenproxy.network.model.Token
import io.myproxy.myopenproxy.network.model.User
import io.reactivex.Single

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {

  @POST("bwtrader/register/")
  fun register(@Body user: User) : Single<ResponseBody>
  
  /**
   * The credentials go as form fields rather than a JSON body, and the reply parses into Token.
   */
  @FormUrlEncoded
  @POST("token")
  fun login(@Field("username") username: String,
            @Field("password") password: String) : Single<Token>
  
  /**
   * The token string goes into the Authorization header exactly as given, so the caller supplies
   * any scheme prefix.
   */
  @POST("bwtrader/me/")
  fun getProfile(@Header("Authorization") token: String) : Single<User>

  /**
   * The raw body is returned unparsed, left for the caller to read.
   */
  @POST("devices/all")
  fun getMyDevices(@Header("Authorization") token: String) : Single<ResponseBody>
  
  @POST("devices/new")
  fun addNewDevice(@Body requestBody: RequestDeviceAdd,
                   @Header("Authorization") token: String) : Single<ResponseDeviceAdd>
  
  /**
   * The uid travels in the query string rather than the body.
   */
  @POST("devices/certificate")
  fun getCertificate(@Query("uid") userId: String,
              @Header("Authorization") token: String) : Single<String>

  /**
   * Reuses the add request type, with the same uid and name fields.
   */
  @POST("devices/rename")
  fun renameDevice(@Body requestBody: RequestDeviceAdd,
                   @Header("Authorization") token: String) : Single<ResponseDeviceAdd>


}
