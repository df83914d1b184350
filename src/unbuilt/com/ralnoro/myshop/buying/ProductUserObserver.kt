/*
 * Watches the current ShopUser. On each change, it calls every setup method of the step's activity
 * in a fixed order, passing the activity's product and the new user, so each part of the product
 * screen is rebuilt for that user.
 */
package com.ralnoro.myshop.buying

import androidx.lifecycle.Observer
import com.ralnoro.myshop.domain.ShopUser

class ProductUserObserver<T>(private val step:ShowProductCreateStep) :
    Observer<ShopUser> {
    /**
     * The product is read from the activity at each call, so a product replaced since the last
     * change is used.
     */
    override fun onChanged(user: ShopUser) {
        step.activity.setupProductAdminNote(step.activity.product,user)
        step.activity.setupProductUp(step.activity.product,user)
        step.activity.setupProductPhotos(step.activity.product,user)
        step.activity.setupRemoveButton(step.activity.product, user)
        step.activity.setupLikeButton(step.activity.product, user)
        step.activity.setupChatButton(step.activity.product, user)
        step.activity.setupBuyButton(step.activity.product, user)
        step.activity.setupQuestions(step.activity.product, user)
        step.activity.setupButtons(step.activity.product, user)
        step.activity.setupProductCoupon(step.activity.product,user)
    }
}
