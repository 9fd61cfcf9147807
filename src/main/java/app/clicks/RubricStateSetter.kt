/*
 * Function object that stores the captured rubric metadata as a ticket fragment's repository each
 * time it is invoked.
 */
package app.clicks

import photographers.api.ResponseRubricMeta
import ru.talvomex.katalog.photographers.ticket.TicketFragment

class RubricStateSetter(private val state: ResponseRubricMeta) : (TicketFragment) -> Unit {
    override fun invoke(it: TicketFragment) {
        val u = it
        u.ticketRepository = state
    }
}
