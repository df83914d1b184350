package com.ralnoro.account

/**
 * Request code matched in onActivityResult for the ID photo pick.
 */
val REQUEST_USER_SID_PHOTO = 0
/**
 * Local file name for the resized ID photo before upload.
 */
val SID_FILE = "my_sid_photo.jpg"
