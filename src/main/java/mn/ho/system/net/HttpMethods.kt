/*
 * HTTP verbs a task can carry in its httpMethod property.
 */
package mn.ho.system.net

enum class HttpMethods {
    GET,
    POST,
    PUT,
    DELETE
}
