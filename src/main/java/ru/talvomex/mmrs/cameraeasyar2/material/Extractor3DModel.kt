package ru.talvomex.mmrs.cameraeasyar2.material

/**
 * Extraction state of a 3D model archive: Extractor3D unpacks "<path>" into "<path>.dir" and
 * writes the "<path>.txt" marker, reporting through this model.
 */
class Extractor3DModel {
    enum class ExtractStatus {
        UNDEFINED,
        NOT_EXTRACTED,
        EXTRACTING,
        EXTRACTED,
        ERROR
    }

    var status: ExtractStatus = ExtractStatus.UNDEFINED
    /** True while the extraction thread runs. */
    var extracting = false
    /** Localized error text, empty when there is none. */
    var message: String = ""
}
