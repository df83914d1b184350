package com.ralnoro.shopadmin

/**
 * Request codes. Each must stay distinct so results can be told apart.
 */
val UPLOAD_PHOTOS = 4
val MY_PERMISSIONS_REQUEST_READ_EXTERNAL = 100
val PICK_LOCAL_PHOTOS = 3
