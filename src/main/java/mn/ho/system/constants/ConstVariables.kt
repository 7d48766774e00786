package mn.ho.system.constants

/**
 * Names and pieces shared by the HTTP tasks, the storage and the socket setup.
 */
object ConstVariables {
    val STR_EMPTY = ""

    val COOKIE_STORE = "http.cookie-store"
    val COOKIES_HEADER = "Set-Cookie"
    val COOKIE_SEPARATER = "; "
    val CLIENT_ID_HEADER = "Client-Id"
    val X_CSRF_Token_HEADER = "X-CSRF-Token"
    val CONTENT_TYPE = "Content-Type"
    val JSON_CONTENT_TYPE = "application/json"

    val SSLContext_TLS = "TLS"

    val STRING_BOUNDARY = "*****"
    val STRING_TWO_HYPHENS = "--"
    val STRING_LINE_END = "\r\n"
    val UPLOAD_FILE_FIELD_NAME = "file"
}
