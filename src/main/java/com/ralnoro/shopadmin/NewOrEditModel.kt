package com.ralnoro.shopadmin

/**
 * Request code and file name used for the model photo.
 */
val REQUEST_MODEL_PHOTO = 0
val MODEL_FILE: String = "my_model_photo.jpg"
