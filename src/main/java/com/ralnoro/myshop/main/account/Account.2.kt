package com.ralnoro.myshop.main.account

/**
 * Activity result request code; it must differ from any other request code handled by the same
 * receiver, or the results can't be told apart.
 */
const val REQUEST_USER_HEAD_PHOTO = 0
const val HEAD_FILE = "my_head_photo.png"

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
