package id.sch.smansatpi.app

internal object UploadPolicy {

    fun acceptsImages(acceptTypes: List<String>): Boolean =
        acceptTypes.any { it.startsWith("image/", ignoreCase = true) || it == "*/*" }
}
