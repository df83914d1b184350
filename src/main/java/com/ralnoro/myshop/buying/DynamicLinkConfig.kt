/*
 * Supplies the Firebase dynamic-link builder block used to share a product. invoke sets the deep
 * link, which carries the activity's productId, the coupon code and sid as query parameters. It
 * then sets the link domain prefix and the minimum Android app version. Last, it fills the social
 * preview, using the same text for title and description.
 */
package com.ralnoro.myshop.buying

import android.net.Uri
import android.util.Log
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.ktx.androidParameters
import com.google.firebase.dynamiclinks.ktx.socialMetaTagParameters
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Product

class DynamicLinkConfig(private val activity:ShowProduct,
                        private val couponCode:String,
                        private val sid:Int,
                        private val country:Country?,
                        private val couponValue:String?,
                        private val product: Product,
                        private val finalPrice:String?,
                        private val imgUrl:Uri
): (DynamicLink.Builder) -> Unit {
    override fun invoke(dL: DynamicLink.Builder) {
        var linkStr = "https://shop-site.example?pid="+
                activity.productId + "&couponCode="+couponCode +"&sid="+sid
        dL.link = Uri.parse(linkStr)
        Log.d(activity.TAG,dL.link.toString())
        dL.setDomainUriPrefix("https://shop-links.example")
        dL.androidParameters {
            minimumVersion = 107
        }
        dL.socialMetaTagParameters {
            val symbol=country?.currencySign
            // With no coupon value (null or blank), the text ends with the product's price slogan.
            // Otherwise it leads with the coupon amount and currency sign, and the slogan is left
            // out.
            val subTitle=if(couponValue.isNullOrBlank()) {
                "${product.name} ${finalPrice} $symbol ${product.priceSlogan}"
            }else{
                "Enjoy A Coupon ${couponValue} ${symbol}, "+
                        "${product.name} ${finalPrice} $symbol"
            }
            title = subTitle
            Log.d(activity.TAG,title)
            description=subTitle
            imageUrl=imgUrl
        }
    }
}
