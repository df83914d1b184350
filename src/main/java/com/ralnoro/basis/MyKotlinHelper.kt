/*
 * Static helpers that turn the country, user, coupon and product data held by a MainViewModel into
 * display prices, a delivery mode and a coupon check, and that build a configured Moshi instance.
 * Several methods force-unwrap the current country and its currency fields, so they throw if the
 * country has not been loaded. getProductPrice writes a computed price into every product model
 * and sorts the models in place, and getProductPriceWithSign and getProductDiscountedPrice inherit
 * that reordering. getChinaPrice and getMyPrice parse a TextView's text, rewrite the text with the
 * currency sign, and return a plain two-decimal amount.
 */
package com.ralnoro.basis

import android.widget.TextView

import com.ralnoro.myshop.domain.CatSub
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.math.BigDecimal
import java.text.SimpleDateFormat
import java.util.Date

class MyKotlinHelper {
    companion object {
        private const val TAG = "MyKotlinHelper"

        @JvmStatic
        fun getLocalPrice(price: BigDecimal?, model: MainViewModel): String {
            val country: Country = model.loadCountry().value!!
            val symbol = country.currencySign!!
            val exchangeRate = country.exchangeRate!!
            val currencyRound = country.currencyRound!!

            // A null price yields "0" with the sign, so the rate and rounding step are only used
            // for a real price.
            return if (price == null) "0 $symbol" else {
                var localPrice = price.multiply(exchangeRate)
                // Rounds to the nearest multiple of currencyRound: price 10 at rate 6.5 gives 65,
                // 65/10 rounds half-up to 7, and 7×10 gives 70.
                localPrice = localPrice.divide(currencyRound, 0, BigDecimal.ROUND_HALF_UP)
                localPrice = localPrice.multiply(currencyRound)
                "$localPrice $symbol"
            }
        }

        @JvmStatic
        fun getChinaPrice(tv: TextView, model: MainViewModel): String? {
            val country: Country = model.loadCountry().value!!
            val symbol = country.currencySign!!
            val exchangeRate = model.loadCountry().value!!.exchangeRate!!
            var nowValue = tv.text.toString().trim()
            //如果有货币符号，则清除所有货币符号
            if (nowValue.toUpperCase().contains(symbol)) {
                nowValue = nowValue.toUpperCase().replace(symbol, "")
            }
            val value = nowValue.trim().toBigDecimalOrNull()

            // Non-numeric text leaves the TextView untouched and yields null.
            if (value == null)
                return null
            tv.text = "$value $symbol"
            // Converts the local amount back to the base currency: 65 at rate 6.5 gives 10.00.
            val res: BigDecimal = value.divide(exchangeRate,2,BigDecimal.ROUND_HALF_UP)
            return res.toString()
        }

        @JvmStatic
        fun getMyPrice(tv: TextView, model: MainViewModel): String? {
            val country: Country = model.loadCountry().value!!
            val symbol = country.currencySign!!
            var nowValue = tv.text.toString().trim()
            //如果有货币符号，则清除所有货币符号
            if (nowValue.toUpperCase().contains(symbol)) {
                nowValue = nowValue.toUpperCase().replace(symbol, "")
            }
            val value = nowValue.trim().toBigDecimalOrNull()

            if (value == null)
                return null
            tv.text = "$value $symbol"
            // Dividing by one only fixes the scale at two decimals with half-up rounding, so 3.456
            // becomes 3.46.
            val res: BigDecimal = value.divide(1.toBigDecimal(),2,BigDecimal.ROUND_HALF_UP)
            return res.toString()
        }

        /**
         * 获取商品价格，要注意：获取后，models按价格从低到高排序
         */
        @JvmStatic
        fun getProductPrice(model: MainViewModel, product: Product): String {
            val country = model.loadCountry().value //为了显示价格
            val user = model.loadShopUser().value

            // A missing user or rights list falls back to retail pricing.
            val priceType = if (user?.rights?.contains("agent") == true) "agent" else "retail"
            // Overwrites each model's stored price, so the product itself is changed.
            product.models?.onEach { productModel ->
                productModel.price = MyHelper.getProductPrice(productModel, country, priceType, 1)
            }
            //为了取最低价
            product.models?.apply { if(size>1) sortBy{ it.price } }
            //product.models按模型，从价格从低到高排序，返回第1个价格
            return product.models?.firstOrNull()?.price?.toString() ?: "****"
        }

        /**
         * 商品价格减去优惠券金额，不低于0
         */
        @JvmStatic
        fun getProductDiscountedPrice(model: MainViewModel, product: Product, couponValue: String?): String {
            // Returns "****" when there are no models or the price is not numeric; a missing or
            // unparsable coupon subtracts zero, and price 12 with coupon 15 gives 0.
            val price = getProductPrice(model, product).toBigDecimalOrNull() ?: return "****"
            return price.subtract(couponValue?.toBigDecimalOrNull() ?: BigDecimal.ZERO).max(BigDecimal.ZERO).toString()
        }

        /**
         * Moshi for Kotlin classes, with BigDecimal and Date read as the Gson callers read them, and
         * CatMain's ArrayList of CatSub (Moshi itself reads only the collection interfaces).
         */
        @JvmStatic
        fun getMoshi(): Moshi = Moshi.Builder().add(object {
            @ToJson fun bigDecimalToJson(value: BigDecimal) = value.toString()
            @FromJson fun bigDecimalFromJson(value: String) = BigDecimal(value)
            // The pattern has no seconds and no zone, so a round trip truncates to the minute in
            // the device's default time zone.
            @ToJson fun dateToJson(value: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm").format(value)
            @FromJson fun dateFromJson(value: String): Date = SimpleDateFormat("yyyy-MM-dd HH:mm").parse(value)
            @ToJson fun catSubsToJson(value: ArrayList<CatSub>): List<CatSub> = value
            @FromJson fun catSubsFromJson(value: List<CatSub>): ArrayList<CatSub> = ArrayList(value)
        }).add(KotlinJsonAdapterFactory()).build()

        /**
         * 获取商品代理时的最大利润
         */
        @JvmStatic
        fun getProductAgentProfitMost(model: MainViewModel, product: Product): BigDecimal {
            //先按利润从低到高排序
            product.models?.apply { if(size>1) sortBy{it.profitRetail!!.subtract(it.profitAgent!!)} }
            // Throws when models are null or empty; after the ascending sort the last model has
            // the largest retail-minus-agent margin, so margins 2 and 5 return 5.
            val rightLast = product.models!!.lastOrNull()!!
            return rightLast.profitRetail!!.subtract(rightLast.profitAgent!!)
        }

        /**
         * 获取用户价格（包含货币符号），调用后，models.price从低到高排序
         */
        @JvmStatic
        fun getProductPriceWithSign(model: MainViewModel, product: Product): String {
            val country = model.loadCountry().value //为了显示价格
            // Unlike getProductPrice, this throws when no country is loaded.
            return "${getProductPrice(model,product)} ${country!!.currencySign}"
        }

        /**
         * 取商品投递方式
         * @return 空，无用户地区；front，直邮；air，空运；sea，海运
         */
        @JvmStatic
        fun getProductDeliverMode(model: MainViewModel,product: Product): String {
            val country = model.loadCountry().value
            // Returns an empty string when there is no country or ISO code.
            val shipTo = country?.countryCodeIso ?: return ""//用户在什么地区
            //找对应的商品模型
            var pmSelected = product.models?.firstOrNull { it.frontStoreCountries?.toUpperCase()?.contains(shipTo.toUpperCase()) == true }
            // A case-insensitive substring match in frontStoreCountries beats any air model.
            if (pmSelected != null) return "front"
            //如果没找到，优先找空运，否则海运
            pmSelected = product.models?.firstOrNull { it.deliverMode == ProductModel.DeliverMode.air }

            // Null models also fall through to "sea".
            return if (pmSelected != null) "air" else "sea"
        }

        /**
         * @param product 商品为空时返回false
         * 用户是否有商品可用优惠券
         */
        @JvmStatic
        fun haveCoupons(model: MainViewModel, product: Product?): Boolean{
            val coupons = model.myCoupons.value
            //只要有1个符合，返回true
            if(product==null || coupons.isNullOrEmpty()) return false
            coupons.forEach {
                // Dates are parsed per coupon; a malformed date throws ParseException.
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                val dateStart = sdf.parse(it.dateStart)
                val dateEnd = sdf.parse(it.dateEnd)
                val dateNow = Date()

                // A coupon bound to a shop only counts for products of that shop.
                if (it.shopId!=null && it.shopId!=product.shopId )  return@forEach
                if (it.status != Coupon.Status.unused )  return@forEach//只用未使用的优惠券
                if (!it.tag.isNullOrBlank() && !product.tags!!.contains(it.tag.toString()) ) return@forEach//有标签限定时，商品标签须包含它
                if (dateStart > dateNow || dateNow > dateEnd)  return@forEach//不在有效期内
                // The first coupon that passes every test ends the search.
                return true
            }
            return false
        }
    }
}
