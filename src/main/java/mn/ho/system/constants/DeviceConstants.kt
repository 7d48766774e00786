/*
 * Integer codes for an image's source: camera is 1, files 2.
 */
package mn.ho.system.constants

object DeviceConstants {
    val IMAGE_FROM_CAMERA = 1
    val IMAGE_FROM_FILES = 2
}
