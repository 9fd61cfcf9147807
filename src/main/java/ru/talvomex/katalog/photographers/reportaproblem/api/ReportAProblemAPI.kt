/*
 * Sends a problem report through the Retrofit service and reports progress as LiveData. submit
 * returns a new LiveData that first receives a SENDING wrapper, then one SUCCESS or ERROR wrapper
 * from the asynchronous callback. All updates use postValue, so they may come from any thread and
 * are delivered on the main thread.
 */
package ru.talvomex.katalog.photographers.reportaproblem.api

import android.util.Log
import androidx.lifecycle.MutableLiveData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import ticket.ui.RubricStatus

class ReportAProblemAPI {

    companion object {

        var result = MutableLiveData<ReportAProblemAPIResponse>()

        fun submit(request: ReportAProblemAPIRequest): MutableLiveData<ReportAProblemAPIResponseWrapper> {

            // Each call gets its own LiveData, and this local name shadows the companion's result
            // property.
            val result = MutableLiveData<ReportAProblemAPIResponseWrapper>()
            val wrapper = ReportAProblemAPIResponseWrapper()
            wrapper.status = RubricStatus.SENDING
            // postValue can coalesce values: if the reply arrives before the main thread
            // dispatches SENDING, observers see only the final wrapper.
            result.postValue(wrapper)

            Log.w("sending", "user_name: ${request.user_name}, message: ${request.message}, phone: ${request.phone}, company_id: ${request.companyId}, photo_id: ${request.photoId}")

            // A new Retrofit client is built on every submit.
            val apiService = ReportAProblemAPIService.create()
            apiService.submit(request.user_name, request.message, request.phone, request.companyId, request.photoId)
                .enqueue(object : Callback<ReportAProblemAPIResponse> {
                    override fun onResponse(
                        call: Call<ReportAProblemAPIResponse>,
                        response: Response<ReportAProblemAPIResponse>
                    ) {
                        val raw = response.raw()
                        Log.w("sended_suc", raw.toString())

                        val wrapper = ReportAProblemAPIResponseWrapper()

                        val body = response.body()
                        // Counts as success only when a parsed body says success is true. A null
                        // body, which Retrofit gives for non-2xx replies, takes the error branch.
                        if(body?.success == true) {
                            wrapper.status = RubricStatus.SUCCESS
                            wrapper.response = body
                            result.postValue(wrapper)
                        } else {
                            wrapper.status = RubricStatus.ERROR
                            wrapper.response = body
                            // With a body, mess_id 5 and message "bad" give "5 bad". Without one,
                            // an HTTP 500 gives "500" followed by the status message.
                            wrapper.errorDescription = if(body != null) {
                                "${body?.mess_id} ${body?.message}"
                            } else {
                                "${raw.code} ${raw.message}"
                            }

                            result.postValue(wrapper)
                        }

                    }

                    // Called on network or conversion failures. The description is empty when the
                    // throwable has no message.
                    override fun onFailure(call: Call<ReportAProblemAPIResponse>, t: Throwable) {
                        Log.w("sended_err", t.localizedMessage ?: "")

                        val wrapper = ReportAProblemAPIResponseWrapper()
                        wrapper.status = RubricStatus.ERROR
                        wrapper.response = null
                        wrapper.errorDescription = t.localizedMessage ?: ""

                        result.postValue(wrapper)
                    }
                })

            return result
        }

    }

}
