/*
 * Refreshes the ticket form's bindings on each observed change, and the constructor's mode decides
 * how the value is handled. Any mode other than 0 is treated as a server response.
 */
package ticket.ui

import androidx.lifecycle.Observer
import ru.talvomex.katalog.photographers.ticket.API.TicketAPIResponseWrapper
import ru.talvomex.katalog.photographers.ticket.TicketFragment

class TicketObserver(private val fragment: TicketFragment, private val mode: Int): Observer<Any>{

    override fun onChanged(it: Any){

        when(mode){
            0->{
                // The cast throws ClassCastException if this observer is attached to non-String
                // data.
                it as String

                fragment.viewModel.updateSubmitButtonState()
                fragment.binding.invalidateAll()
                fragment.binding.executePendingBindings()

            }
            else->{
                it as TicketAPIResponseWrapper
                fragment.viewModel.status = it.status

                fragment.viewModel.errorMessage.value = it.errorDescription

                fragment.binding.invalidateAll()
                fragment.binding.executePendingBindings()

            }

        }



    }

}
