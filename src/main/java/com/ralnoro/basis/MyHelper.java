/*
 * Price, delivery-time, time-left and location helpers for products shown per country.
 * getProductPrice branches on the product's export flag. A local product costs its in-price plus
 * retail or agent profit. An export product goes through getChinaPrice, which adds profit,
 * route-based shipping and last-leg delivery fees less capped multi-item discounts, and then
 * getExportMoney converts that with the country's exchange rate and rounds it to the country's
 * currency step. getCountryDays picks the route the same way to count days, and most methods log
 * any exception under tag "price" and return zero.
 */
package com.ralnoro.basis;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.ralnoro.myshop.domain.Country;
import com.ralnoro.myshop.domain.ProductModel;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MyHelper {

    public MyHelper(){

    }

    /**
     * Splits the millisecond difference into days, hours, minutes and seconds by repeated division
     * and remainder, then reports only the largest nonzero unit. For example, 90,061,000 ms is 1
     * day 1 h 1 min 1 s and gives "1 days". Under a minute but at least a second gives "less than
     * 1 min". Under a second, or an endDate not after startDate, leaves every unit at zero or
     * below and returns "".
     */
    public static String getTimeLeft(Date startDate, Date endDate)
    {
        String rt = "";
        //milliseconds
        long different = endDate.getTime() - startDate.getTime();
        System.out.println("MyHelper startDate : " + startDate);
        System.out.println("MyHelper endDate : " + endDate);
        System.out.println("MyHelper different : " + different);
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;

        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;

        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;

        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;

        long elapsedSeconds = different / secondsInMilli;

        StringBuffer sb = new StringBuffer();
        if(elapsedDays > 0)
        {
            sb.append(elapsedDays+" days");
        }
        else if(elapsedHours > 0)
        {
            sb.append(elapsedHours+" hours");
        }
        else if(elapsedMinutes > 0)
        {
            sb.append(elapsedMinutes+" minutes");
        }
        else if(elapsedSeconds > 0)
        {
            sb.append("less than 1 min");
        }

        rt = sb.toString();

        return rt;
    }

    /**
     * Multiplies by the country's exchange rate and rounds to the nearest multiple of its
     * currencyRound step. For example, 12.34 at rate 7 is 86.38, and with step 5 that becomes 85.
     * Any exception returns 0.
     */
    public static BigDecimal getExportMoney(BigDecimal internationalPrice, Country country) {
        try {
            if (internationalPrice == new BigDecimal(0)) {
                return internationalPrice; // 0 价格比较特殊
            } else {
                BigDecimal rt = new BigDecimal(0);
                BigDecimal exchangeRate = country.getExchangeRate();
                BigDecimal currencyRound = country.getCurrencyRound();
                BigDecimal currencyPrice = internationalPrice.multiply(exchangeRate);
                // round to a multiple of currencyRound
                currencyPrice = currencyPrice.divide(currencyRound, 0, BigDecimal.ROUND_HALF_UP);
                currencyPrice = currencyPrice.multiply(currencyRound);

                // The second pass repeats the rounding on the already-rounded value: a step of at
                // least 1 is divided out directly, so 85 / 5 = 17 and back to 85.
                if (country.getCurrencyRound().compareTo(new BigDecimal(1)) >= 0) {

                    currencyPrice = currencyPrice.divide(currencyRound);
                    currencyPrice = currencyPrice.setScale(0, BigDecimal.ROUND_HALF_UP);
                    rt = currencyPrice.multiply(currencyRound);

                } else {
                    // A step below 1 uses its reciprocal instead: 0.01 gives 100, so 86.38 becomes
                    // 8638 and then 86.38 again. divide without a scale throws when the result has
                    // no exact decimal, as with 1 / 0.03, and the catch then returns 0; a zero
                    // step ends there too.
                    BigDecimal inverseRound = new BigDecimal(1).divide(currencyRound);
                    currencyPrice = currencyPrice.multiply(inverseRound);
                    currencyPrice = currencyPrice.setScale(0, BigDecimal.ROUND_HALF_UP);

                    rt = currencyPrice.divide(inverseRound);
                }
                return rt;
            }
        } catch (Exception e) {
            Log.d("price", e.toString());
            return new BigDecimal(0);
        }
    }

    public static BigDecimal getMoney(BigDecimal internationalPrice, Country country) {
        try {
            if (internationalPrice == new BigDecimal(0)) {
                return internationalPrice; // 0 价格比较特殊
            } else {
                BigDecimal rt = new BigDecimal(0);

                return rt;
            }
        } catch (Exception e) {
            Log.d("price", e.toString());
            return new BigDecimal(0);
        }
    }

    /**
     * Reverse-geocodes with the device's default locale and asks for at most one address. Returns
     * null on an I/O failure or when there is no result, else that address's country code.
     */
    public static String getCountryCode(double latitude, double longitude,Context context) {
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        List<Address> addresses = null;

        try {
            addresses = geocoder.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        if(addresses == null || addresses.size()==0)
            return null;

        String countryCode = addresses.get(0).getCountryCode();

        Log.v("Helper","country "+countryCode);

        return countryCode;
    }

    /**
     * Builds the price before currency conversion. It is in-price plus profit, minus a capped
     * per-extra-item profit discount, plus the larger of the weight- and size-based shipping for
     * the chosen route, plus the larger of the weight- and size-based delivery fee, minus a capped
     * per-extra-item delivery discount. With addToCartNum of 1 or less, neither discount applies.
     */
    public static BigDecimal getChinaPrice(ProductModel productModel, Country country, String profitMode, int addToCartNum){
        try {
            BigDecimal total_price = new BigDecimal(0);
            BigDecimal deliver_price = new BigDecimal(0);

            BigDecimal china_price = productModel.getInPrice();
            BigDecimal profitWithOne = new BigDecimal(0);
            BigDecimal profitActual = new BigDecimal(0);
            // Only "retail" sets profitWithOne; any other mode uses agent profit and leaves
            // profitWithOne at 0, which later skips the profit discount.
            if (profitMode.equals("retail")){
                profitActual = productModel.getProfitRetail();
                profitWithOne = productModel.getDeductProfitOneMore();
            }
            else{
                profitActual = productModel.getProfitAgent(); // 没有profitWithOne
            }
            Log.d("price", "in price " + china_price);


            if (profitMode.equals("retail")){
                total_price = china_price.add(profitActual);
                Log.d("price", "retail " + total_price);
            }
            else{
                total_price = china_price.add(profitActual);
                Log.d("price", "agent " + total_price);
            }

            // For example, retail profit 10, agent profit 4, profitWithOne 1 and 4 items give a
            // delta of 3, capped at (10 − 4) × 0.4 = 2.4, so 2.4 is subtracted.
            if (addToCartNum > 1 && profitWithOne.compareTo(new BigDecimal(0)) > 0) {
                BigDecimal delta = profitWithOne.multiply(new BigDecimal(addToCartNum - 1));
                BigDecimal maxDelta = productModel.getProfitRetail().subtract(productModel.getProfitAgent()).multiply(GV.maxRetailProfitToDeduct);
                delta = delta.compareTo(maxDelta) > 0 ? maxDelta : delta;
                total_price = total_price.subtract(delta);
            }

            // 另外根据物流方式得到不同的物流费
            BigDecimal weight_price = new BigDecimal(0);
            BigDecimal size_price = new BigDecimal(0);
            // The route is front store when the country's ISO code appears, case-insensitively,
            // inside the product's frontStoreCountries string. Otherwise it is air for air mode
            // and sea for any other mode.
            if (productModel.getFrontStoreCountries().toUpperCase().contains(country.getCountryCodeIso().toUpperCase())){
                Log.d("price", "use front store");
                weight_price =  country.getFrontStoreWeight();
                size_price =  country.getFrontStoreSize();
            }
            else if( productModel.getDeliverMode() == ProductModel.DeliverMode.air){
                Log.d("price", "use air");
                weight_price =  country.getAirWeight();
                size_price =  country.getAirSize();
            }
            else{
                Log.d("price", "use sea");
                weight_price =  country.getSeaWeight();
                size_price =  country.getSeaSize();
            }

            Log.d("price", "weight price " + weight_price +  " size price " + size_price);

            BigDecimal weight = productModel.getWeight();
            BigDecimal size = productModel.getSize();

            // Size is scaled down by 1000 before it meets the size rates; dividing by a power of
            // ten always terminates, so this divide cannot throw.
            size = size.divide(new BigDecimal(1000));

            Log.d("price", "weight  " + weight +  " size " + size);

            weight_price = weight_price.multiply(weight);
            size_price = size_price.multiply(size);
            Log.d("price", "weight shipping fee " + weight_price +  " size shipping fee " + size_price);


            BigDecimal shipping_fee = null;
            // Charges the larger of the two fees, and a tie takes the size fee. For example,
            // weight 2 at rate 30 is 60, and size 50,000 becomes 50 at rate 1.5, which is 75, so
            // 75 is charged.
            if (weight_price.compareTo(size_price) > 0){
                shipping_fee =  weight_price;
            }
            else{
                shipping_fee =  size_price;
            }

            total_price = total_price.add(shipping_fee);

            Log.d("price", "shipping fee " + shipping_fee);

            // 这个从国家获取deliver price
            weight_price =  country.getDeliverWeight();
            size_price =  country.getDeliverSize();
            BigDecimal tempWeight = weight;
            // The delivery fee bills at least one weight unit, so 0.3 counts as 1, while the
            // shipping fee above used the raw weight.
            if (tempWeight.compareTo(new BigDecimal(1)) < 0){
                tempWeight = new BigDecimal(1);
            }
            Log.d("price", "weight deliver price " + weight_price.toString() +  " size deliver price " + size_price.toString());

            tempWeight = tempWeight.multiply(weight_price);
            // size already holds the value divided by 1000, so both fees use the same scaled size.
            size = size.multiply(size_price);


            BigDecimal deliver_fee = null;
            if (tempWeight.compareTo(size) > 0){
                deliver_fee =  tempWeight;
            }
            else{
                deliver_fee =  size;
            }
            Log.d("price", "final deliver fee " + deliver_fee );


            total_price = total_price.add(deliver_fee);



            BigDecimal deductOneDeliver = productModel.getDeductDeliverOneMore();


            // For example, shipping 75 and delivery 20 cap the discount at 95 × 0.4 = 38. Three
            // items with deductOneDeliver 5 give 10, which is under the cap and is subtracted in
            // full.
            if (addToCartNum > 1 && deductOneDeliver.compareTo(new BigDecimal(0)) > 0) {
                BigDecimal delta = new BigDecimal(addToCartNum - 1).multiply(deductOneDeliver);
                // the deduction is capped at a share of the shipping and deliver fees
                BigDecimal maxDelta = shipping_fee.add(deliver_fee).multiply(GV.maxShippingDeliverFeeToDeduct);
                delta = delta.compareTo(maxDelta) > 0 ? maxDelta : delta;
                total_price = total_price.subtract(delta);
                Log.d("price", "deduct deliver is " + delta );
            }

            Log.d("price", "final price is " + total_price );

            return total_price;

        }  catch (Exception e) {
            Log.d("price", e.toString());
            return new BigDecimal(0);
        }
    }

    /**
     * Ignores country and quantity: only in-price plus retail profit, or agent profit for any
     * other mode, with no shipping, delivery or discounts.
     */
    public static BigDecimal getLocalPrice(ProductModel productModel,  String profitMode){
        try {
            BigDecimal total_price = new BigDecimal(0);

            BigDecimal china_price = productModel.getInPrice();
            Log.d("price", "in price " + china_price);


            if (profitMode.equals("retail")){
                total_price = china_price.add(productModel.getProfitRetail());
                Log.d("price", "retail " + total_price);
            }
            else{
                total_price = china_price.add(productModel.getProfitAgent());
                Log.d("price", "agent " + total_price);
            }

            return total_price;

        }  catch (Exception e) {
            Log.d("price", e.toString());
            return new BigDecimal(0);
        }
    }

    /**
     * Converts getChinaPrice's result to the country's currency through getExportMoney; a failure
     * inside either method already comes back as 0.
     */
    public static BigDecimal getExportPrice(ProductModel productModel, Country country, String profitMode, int addToCartNum){
        try {
            BigDecimal china_price = getChinaPrice(productModel,country,profitMode, addToCartNum) ;

            BigDecimal final_price = getExportMoney(china_price,country) ;
            Log.d("price", country.getCountryName() + " price is " + final_price );


            return final_price;

        }  catch (Exception e) {
            Log.d("price", e.toString());
            return new BigDecimal(0);
        }
    }
    public static BigDecimal getProductPrice(ProductModel productModel, Country country, String profitMode, int addToCartNum){
        if (true == productModel.getExport()) {
            return getExportPrice(productModel ,country, profitMode, addToCartNum);
        }
        else{
            return getLocalPrice(productModel,profitMode);
        }
    }


    /**
     * Picks front store, air or sea days by the same rule as getChinaPrice, then adds the
     * country's delivery days. For example, 5 front-store days plus 2 delivery days give 7. Any
     * exception returns 0.
     */
    public static int getCountryDays(ProductModel productModel, Country country){
        try {
            int country_days = 0;

            if (productModel.getFrontStoreCountries().toUpperCase().contains(country.getCountryCodeIso().toUpperCase())){
                Log.d("price", "use front store");
                country_days = country.getFrontStoreDays();
            }
            else  if (productModel.getDeliverMode() == ProductModel.DeliverMode.air){
                Log.d("price", "use air");
                country_days = country.getAirDays();
            }
            else{
                Log.d("price", "use sea");
                country_days = country.getSeaDays();
            }
            Log.d("price", "days " + country_days );
            country_days += country.getDeliverDays();
            Log.d("price", "add deliver days " + country_days );

            return country_days;


        }  catch (Exception e) {
            Log.d("price", e.toString());
            return 0;
        }
    }



}
