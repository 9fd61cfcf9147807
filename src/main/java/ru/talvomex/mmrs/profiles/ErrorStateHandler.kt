/*
 * Turns the internal status of a feedback response into a profile screen state. A null status is
 * ignored. The even check runs first, so 0, 2 and 4 all mean loading. Status 3 sets error, clears
 * the current item and shows a dialog. Any other odd status publishes the response through
 * PROFILE_DATA_RECEIVED, then sets success and clears the current item.
 */
package ru.talvomex.mmrs.profiles

import app.activation.AppConstants
import app.profiles.CompanyReviewsApi
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.postValue
import unnamed.FeedbackDataResponse

internal class ErrorStateHandler(private val host: ProfileScreen, private val profile: CompanyReviewsApi) : (FeedbackDataResponse) -> Unit
{
    override fun invoke(response: FeedbackDataResponse) {
        val status = response.internalStatus ?: return
        when {
            status % 2 == 0 -> host.setState(ProfileScreen.State.LOADING)
            status == 3 -> {
                host.setState(ProfileScreen.State.ERROR)
                host.currentItem = null
                // For build type ordinals 1 and 2, the profile's url and filter are added after
                // blank lines below the error text; other builds show the error text alone.
                DialogManager.showDialog(DialogManager(host.container.context), 0, getLocalizedString("error"), response.error + when(QrActivator.buildType.ordinal) {
                        1, 2 -> "\n\n${profile.url}\n\n${profile.filter}"
                        else -> ""
                    }, {}, 0.0)
            }
            else -> {
                AppConstants.PROFILE_DATA_RECEIVED.postValue(response)
                host.setState(ProfileScreen.State.SUCCESS)
                host.currentItem = null
            }
        }
    }
}
