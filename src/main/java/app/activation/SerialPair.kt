package app.activation

/**
 * A name/value string pair stored under the keys n and v. Both keys must be present when reading.
 */
data class SerialPair(
    val name: String,
    val value: String,
) {

    companion object {
        fun serializer(): E4.b_2<SerialPair> = Serializer
    }

    object Serializer : I4.A_2<SerialPair> {
        override val descriptor: G4.e_2

        init {
            val source = I4.X_2(
                "ru.talvomex.mmrs.SerialPair",
                Serializer,
                2
            )
            // Element order (n at index 0, v at index 1) must match the indices used in
            // deserialize and serialize.
            source.k("n", false)
            source.k("v", false)
            descriptor = source
        }

        override fun childSerializers(): Array<E4.b_2<*>> {
            return arrayOf(I4.k0_2.a, I4.k0_2.a)
        }

        override fun deserialize(cursor: H4.c_2): SerialPair {
            val desc = descriptor
            val reader = cursor.c_5(desc)
            var name: String? = null
            var value: String? = null
            // Bitmask of fields read: 0x01 for name, 0x02 for value, so 0x03 means both.
            var seen = 0
            var loop = true
            reader.e0()
            while (loop) {
                // Fields may arrive in any order. Index -1 ends reading, and any unknown index
                // throws.
                when (val index = reader.H(desc)) {
                    -1 -> loop = false
                    0 -> {
                        name = reader.k(desc, 0)
                        seen = seen or 0x01
                    }

                    1 -> {
                        value = reader.k(desc, 1)
                        seen = seen or 0x02
                    }

                    else -> throw E4.f_2(index)
                }
            }
            reader.a(desc)
            // Both fields are required.
            if (seen != 0x03) {
                // If this call returns, the NullPointerException still stops a partial pair from
                // being built.
                d2.a_2.J(seen, 0x03, desc)
                throw NullPointerException()
            }
            return SerialPair(
                name = name!!,
                value = value!!,
            )
        }

        override fun serialize(encoder: H4.d_2, value: SerialPair) {
            val desc = descriptor
            val writer = encoder.c(desc)
            writer.q0(desc, 0, value.name)
            writer.q0(desc, 1, value.value)
            writer.a(desc)
        }

        override fun typeParametersSerializers(): Array<E4.b_2<*>> = I4.Y_2.a
    }
}
