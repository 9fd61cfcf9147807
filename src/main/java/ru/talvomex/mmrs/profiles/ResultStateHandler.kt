package ru.talvomex.mmrs.profiles

import app.activation.AppConstants
import app.profiles.PostApi
import ru.talvomex.mmrs.DialogManager
import ru.talvomex.mmrs.buildType
import ru.talvomex.mmrs.getLocalizedString
import ru.talvomex.mmrs.postSignalEventDefault
import unnamed.PostDataResponse

internal class ResultStateHandler(private val host: ProfileScreen, private val profile: PostApi) : (PostDataResponse) -> Unit
{
    override fun invoke(response: PostDataResponse) {
        val status = response.internalStatus ?: return
        // Even statuses mean loading, 3 shows an error dialog, and other odd statuses post the
        // response as success. A null status changes nothing.
        when {
            status % 2 == 0 -> host.setState(ProfileScreen.State.LOADING)
            status == 3 -> {
                host.setState(ProfileScreen.State.ERROR)
                DialogManager(host.container.context)
                    .showDialog(0, getLocalizedString("error"), response.error + when(buildType.ordinal) {
                        1, 2 -> "\n\n${profile.url}\n\n${profile.filter}"
                        else -> ""
                    }, {}, 0.0)
            }
            else -> {
                postSignalEventDefault(AppConstants.PROFILE_DATA_RECEIVED, response)
                host.setState(ProfileScreen.State.SUCCESS)
            }
        }
    }
}
