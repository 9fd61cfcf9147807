package photographers.listeners

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import ru.talvomex.mmrs.isValidPhone
import ticket.ui.RubricStatus

class ReportAProblemViewModel : ViewModel() {
  var state = RubricStatus.UNDEFINED

  val name = MutableLiveData("")
  val email = MutableLiveData("")
  val phone = MutableLiveData("")
  val city = MutableLiveData("")
  val message = MutableLiveData("")
  var phoneValid = false
  /**
   * Starts true, so submit stays enabled until the first recompute.
   */
  var submitEnabled = true

  /**
   * A phone is valid only when it is non-empty and passes isValidPhone. Submit needs a name, an
   * email and a valid phone. City and message are not checked.
   */
  fun updateSubmitEnabled() {
    phoneValid = false
    if ( ! phone.value.isNullOrEmpty()) {
      phoneValid = true
      if (!isValidPhone(phone.value!!)) {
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
    submitEnabled = fieldsIsOk

    Log.w("request", " updateEnabledStateOfSubmitButton fieldsIsOk: $fieldsIsOk")
  }
}
