package photographers.listeners

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.talvomex.mmrs.isPhone
import ticket.ui.RubricStatus

class ReportAProblemViewModel : ViewModel() {
  @JvmField var status = RubricStatus.UNDEFINED

  @JvmField val name = MutableLiveData("")
  @JvmField val email = MutableLiveData("")
  @JvmField val phone = MutableLiveData("")
  @JvmField val city = MutableLiveData("")
  @JvmField val message = MutableLiveData("")
  var phoneValid = false
  /**
   * Starts true, so submit stays enabled until the first recompute.
   */
  @JvmField var sendEnabled = true

  /**
   * A phone is valid only when it is non-empty and passes isPhone. Submit needs a name, an
   * email and a valid phone. City and message are not checked.
   */
  fun updateSubmitEnabled() {
    phoneValid = false
    if ( ! phone.value.isNullOrEmpty()) {
      phoneValid = true
      if (!phone.value!!.isPhone()) {
        phoneValid = false
      }
    }
    var fieldsIsOk = true

    if (name.value.isNullOrEmpty()) {
      fieldsIsOk = false
    }
    else if (email.value.isNullOrEmpty()) {
      fieldsIsOk = false
    }
    else if (! phoneValid)
    {
      fieldsIsOk = false
    }
    sendEnabled = fieldsIsOk

    Log.w("request", " updateEnabledStateOfSubmitButton fieldsIsOk: $fieldsIsOk")
  }
}
