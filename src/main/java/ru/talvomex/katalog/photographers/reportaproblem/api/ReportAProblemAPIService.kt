/*
 * Retrofit declaration of the form-encoded POST that sends a problem report's five fields, plus a
 * factory that builds a client with Gson conversion for the reply.
 */
package ru.talvomex.katalog.photographers.reportaproblem.api

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import ru.talvomex.mmrs.getLocalizedString

interface ReportAProblemAPIService {

    @FormUrlEncoded
    @POST("/post/problem.php")
    fun submit(
        @Field("user_name") user_name: String,
        @Field("message") message: String,
        @Field("phone") phone: String,
        @Field("company_id") companyId: String,
        @Field("photo_id") photoId: String
    ): Call<ReportAProblemAPIResponse>


    companion object {
        // The base URL is looked up by key each time create runs. Retrofit rejects a base URL
        // without a trailing slash. Because the endpoint path begins with "/", it replaces any
        // path in the base URL.
        fun create(): ReportAProblemAPIService {
            val retrofit = Retrofit.Builder()
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(getLocalizedString("report_server_url"))
                .build()


            return retrofit.create(ReportAProblemAPIService::class.java)
        }
    }

}
