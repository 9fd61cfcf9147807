/*
 * Holds the ticket form's inputs as LiveData and derives two validity flags from them. The flags
 * change only when updateSubmitButtonState runs.
 */
package ticket.ui

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import photographers.api.ResponseRubricMeta
import ru.talvomex.mmrs.isPhone

class TicketViewModel: ViewModel(){
    val numberInput = MutableLiveData("")

    val secondaryInput = MutableLiveData("")

    val codeInput = MutableLiveData("")

    val nameInput = MutableLiveData("")

    var repository: ResponseRubricMeta ?= null


    /**
     * TicketObserver sets this from server responses, so it stays UNDEFINED until one arrives.
     */
    var status : RubricStatus = RubricStatus.UNDEFINED

    val errorMessage = MutableLiveData("")

    //Code validation
    var codeValid = false

    // fields validation
    var fieldsValid = true


    fun updateSubmitButtonState() {
        codeValid = codeInput.value != null && codeInput.value != "" && codeInput.value!!.isPhone()
        // This uses codeValid before the empty-code override below, so an empty code still leaves
        // fieldsValid false.
        fieldsValid = (numberInput.value != null && numberInput.value != ""
                && codeValid && !nameInput.value.isNullOrEmpty())
        // an empty code counts as valid
        if (codeInput.value == "") codeValid = true

        Log.w("request", " updateEnabledStateOfSubmitButton fieldsIsOk: $fieldsValid")
    }
}
