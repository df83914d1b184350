package com.ralnoro.myshop.buying

/**
 * Request code identifying the payment screenshot photo result.
 */
val REQUEST_PAYMENT_SCREEN_PHOTO = 10
val PAYMENT_SCREEN_FILE = "my_payment_screen.jpg"
