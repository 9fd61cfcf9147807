/*
 * Turns the internal status of a product response into a profile screen state. A null status is
 * ignored and even values set loading. Status 3 sets error and shows a dialog. Other odd values
 * publish the response through PROFILE_DATA_RECEIVED and then set success. The screen's current
 * item is not changed here.
 */
package ru.talvomex.mmrs.profiles

import app.activation.AppConstants
import app.profiles.ProductsApi
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.QrActivator
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.postValue
import unnamed.ProductDataResponse

internal class ResultStateHandler(private val host: ProfileScreen, private val profile: ProductsApi) : (ProductDataResponse) -> Unit
{
    override fun invoke(response: ProductDataResponse) {
        val status = response.internalStatus ?: return
        when {
            status % 2 == 0 -> host.setState(ProfileScreen.State.LOADING)
            status == 3 -> {
                host.setState(ProfileScreen.State.ERROR)
                // The profile's url and filter are added to the error text only for build type
                // ordinals 1 and 2.
                DialogManager.showDialog(DialogManager(host.container.context), 0, getLocalizedString("error"), response.error + when(QrActivator.buildType.ordinal) {
                        1, 2 -> "\n\n${profile.url}\n\n${profile.filter}"
                        else -> ""
                    }, {}, 0.0)
            }
            else -> {
                AppConstants.PROFILE_DATA_RECEIVED.postValue(response)
                host.setState(ProfileScreen.State.SUCCESS)
            }
        }
    }
}
