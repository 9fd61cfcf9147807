package app.profiles

import kotlinx.serialization.json.JsonBuilder

/**
 * Keeps the builder settings in one place. coerceInputValues is what lets non-null fields with
 * defaults accept a JSON null.
 */
object JsonConfigurer : (JsonBuilder) -> Unit {
    override fun invoke(builder: JsonBuilder) {
        builder.apply {
            isLenient = true // Включает поддержку пропущенных кавычек
            ignoreUnknownKeys = true // Пропускает неизвестные поля
            coerceInputValues = true // Заменяет null на значения по умолчанию
        }
    }
}
