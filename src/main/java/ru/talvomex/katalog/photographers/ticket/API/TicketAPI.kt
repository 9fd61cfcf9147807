/*
 * Sends a ticket form to the server and reports its progress through LiveData. submitTicket first
 * posts a SENDING wrapper. It then queues the Retrofit call and returns at once. Later the
 * callback posts a second wrapper with SUCCESS or ERROR. Each call makes its own LiveData, so
 * observers of one submission never see results from another.
 */
package ru.talvomex.katalog.photographers.ticket.API

import android.util.Log
import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ticket.ui.RubricStatus

class TicketAPI {
    companion object {
        var result: MutableLiveData<TicketAPIResponse> = MutableLiveData()
        /**
         * The returned LiveData is filled asynchronously, so callers must observe it rather than
         * read its value right after the call returns.
         */
        fun submitTicket(request: TicketAPIRequest): MutableLiveData<TicketAPIResponseWrapper> {
            val liveData = MutableLiveData<TicketAPIResponseWrapper>()
            val apiResponseWrapper = TicketAPIResponseWrapper()
            apiResponseWrapper.status = RubricStatus.SENDING
            liveData.postValue(apiResponseWrapper)
            Log.w("sending", "user_name: ${request.user_name}, message: ${request.message}, phone_or_email: ${request.phone_or_email}, city: ${request.city}, targetEmail: ${request.target_email}")

            // Arguments are positional, so their order must match the parameter order of the
            // service's submit method; rubric_id is sent even though it is not logged.
            TicketAPIService.create().submit(
                request.user_name, request.message, request.phone_or_email, request.city, request.target_email, request.rubric_id
            ).enqueue(object : Callback<TicketAPIResponse> {
                // Runs for transport or conversion errors, with no HTTP response. When the
                // throwable has no message, errorDescription becomes an empty string.
                override fun onFailure(call: Call<TicketAPIResponse>, t: Throwable) {
                    Log.w("sended_err", t.localizedMessage ?: "")

                    val apiResponseWrapper = TicketAPIResponseWrapper()
                    apiResponseWrapper.status = RubricStatus.ERROR
                    apiResponseWrapper.response = null
                    apiResponseWrapper.errorDescription = t.localizedMessage ?: ""

                    liveData.postValue(apiResponseWrapper)
                }

                // Retrofit also calls this for HTTP error codes, so a response arriving here is
                // not proof of success.
                override fun onResponse(call: Call<TicketAPIResponse>, response: Response<TicketAPIResponse>) {
                    Log.w("sended_suc", response.raw().toString())
                    val raw = response.raw()

                    val apiResponseWrapper = TicketAPIResponseWrapper()
                    val body = response.body()
                    // A null body and a success flag that is false or null both go to the error
                    // branch.
                    if (body?.success == true) {
                        apiResponseWrapper.status = RubricStatus.SUCCESS
                        apiResponseWrapper.response = body
                        liveData.postValue(apiResponseWrapper)
                    } else {
                        Log.w("sended_suc",
                            "raw.body: ${body.toString()}, body: ${body.toString()}, body.message: ${body?.message}")
                        apiResponseWrapper.status = RubricStatus.ERROR
                        apiResponseWrapper.response = body
                        if (body != null) {
                            // A server-side rejection is described by its own id and message,
                            // while a missing body falls back to the HTTP status, for example "500
                            // Internal Server Error".
                            apiResponseWrapper.errorDescription = "${body.mess_id} ${body.message}"
                        } else
                        apiResponseWrapper.errorDescription = "${raw.code} ${raw.message}"
                        liveData.postValue(apiResponseWrapper)
                    }
                }
            })


            return liveData
        }
    }
}
