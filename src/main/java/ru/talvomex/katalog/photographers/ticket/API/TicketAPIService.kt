/*
 * Declares a Retrofit endpoint that posts a ticket's fields as a URL-encoded form and decodes the
 * reply into TicketAPIResponse with Gson. The companion's create() builds a ready-to-call instance
 * of this interface. Each submit call returns an unexecuted Call, which the caller runs.
 */
package ru.talvomex.katalog.photographers.ticket.API

import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import ru.talvomex.mmrs.getLocalizedString

interface TicketAPIService {
    @FormUrlEncoded
    @POST("/post/rubric.php")
    fun submit(
        @Field("user_name") userName: String,
        @Field("message") message: String,
        @Field("email_or_phone") emailOrPhone: String,
        @Field("city") city: String,
        @Field("target_email") targetEmail: String,
        @Field("rubric_id") rubricId: String
    ): Call<TicketAPIResponse>

    companion object {
        fun create(): TicketAPIService {
            val builder = Retrofit.Builder()
            builder.addConverterFactory(GsonConverterFactory.create(Gson()))
            // The base URL comes from the localized strings. Because the endpoint path starts with
            // a slash, Retrofit resolves it against the host root, so any path in this URL is
            // dropped.
            builder.baseUrl(getLocalizedString("ticket_server_url"))
            return builder.build().create(TicketAPIService::class.java)
        }
    }
}
