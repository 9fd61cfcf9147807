package ru.talvomex.katalog.photographers.ticket.API

import kotlinx.serialization.Serializable

@Serializable
data class TicketAPIRequest(
    val user_name: String, //: string; - имя
    val message: String,   //: string; - сообщение
    val phone_or_email: String, //: string; - почта или телефон
    val city: String, //: string,  - город, может быть пустым
    val target_email: String = "a@mail.example", //: string,   - почта получателя
    val rubric_id: String = ""  //: string?,   - ID рубрики
) {
}
