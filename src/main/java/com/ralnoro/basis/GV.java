/*
 * Holds app-wide public static settings that every caller shares: limits for product photos,
 * withdrawal and discount caps used by MyHelper's pricing, URL path fragments, result codes and
 * server-dependent endpoints. setServerParams picks one of two endpoint sets by its argument and
 * then calls useServerSetting. When the system property myshop.server is set, useServerSetting
 * points the hosts at that one server. The static initializer runs the same override at class
 * load, so the property applies both before and after setServerParams.
 */
package com.ralnoro.basis;

import java.math.BigDecimal;

public class GV {

    public static String appCode = "2001";
    public static String appName = "shop";
    public static String app_server;
    /**
     * These endpoint fields stay null until setServerParams runs, except that myshop.server fills
     * io_server_url, OSS_ENDPOINT, STS_SERVER_URL and user_policy_url at class load.
     */
    public static String default_country_iso;
    public static String io_server_url;
    public static String OSS_ENDPOINT;
    public static String STS_SERVER_URL;
    public static String BUCKET_NAME;
    public static String app_market;
    public static String user_policy_url;



    public static Integer maxProductPicturesAllowed = 20;
    public static Integer maxModelPngID = 259;

    public static Integer widthOfUploadProductPhoto = 800;
    public static Integer maxKBOfUploadProductPhoto = 300;


    public static Integer widthOfUploadProductModelPhoto = 800;
    public static Integer heightOfUploadProductModelPhoto = 800;

    public static Integer bitmapCompressRatio = 80;

    public static BigDecimal minWithdraw = new BigDecimal(100);
    /**
     * Largest share of the gap between retail and agent profit that MyHelper.getChinaPrice lets
     * the per-extra-item profit discount remove.
     */
    public static BigDecimal maxRetailProfitToDeduct = new BigDecimal("0.4");
    /**
     * Largest share of shipping plus last-leg delivery fee that MyHelper.getChinaPrice lets the
     * per-extra-item delivery discount remove.
     */
    public static BigDecimal maxShippingDeliverFeeToDeduct = new BigDecimal("0.4");
    public static String countries = "ALL,CN,US,EURO,OTHER,CA,CH,AU,BR,CZ,DK,HK,HU,IN,IL,JP,TH,SE,SG,RU,GB,TW,MX,MY" ;





    public static String app_path = "weshow";
    public static String products_path = "/shops/products";
    public static String slides_path = "/shops/slides";
    public static String categories_path = "/shops/categories";
    public static String payments_path = "/shops/payments";
    public static String countries_path = "/countries";
    public static String users_path = "/users";

    public static Integer CanNotBuyMore = 100;
    public static Integer BadParameters = 99;
    public static Integer succeed= 0 ;
    public static Integer too_few_photos= 10 ;

     /**
      * Default hosts: setServerParams replaces server_url, while cdn_url changes only through the
      * myshop.server override.
      */
     public static String server_url = "http://hangzhou.shop.example";
     public static String cdn_url = "http://cdn-hangzhou.shop.example/weshow";

     public static String changeforstoreversion = "1111";
     public static String menu_ladies;
     public static String menu_gents;
     public static String menu_kids;
     public static String menu_yummy;
     public static String menu_gadgets;
     /**
      * These product ids stay 0 until setServerParams sets them for the chosen server.
      */
     public static int enroll_product_id = 0;
    public static int agent_product_id = 0;

    public static String brandName = "Zebra";


            
     /**
      * Any value other than "china" takes the second endpoint set, and a null server throws
      * NullPointerException from equals. useServerSetting runs last, so when myshop.server is set
      * it overrides the hosts that either branch chose.
      */
     public static void setServerParams(String server) {
        app_server = server;
        if (app_server.equals("china") ) {
            default_country_iso="cn";
            server_url="http://hangzhou.shop.example";
            user_policy_url="http://hangzhou.shop.example/common/zebrapolicy";

            io_server_url = "http://hangzhou.shop.example:3000";
            STS_SERVER_URL = "http://hangzhou.shop.example:4000";
            OSS_ENDPOINT="https://oss-cn-hangzhou.aliyuncs.com";
            BUCKET_NAME="my-hangzhou";
            app_market="market://details?id=";
             menu_ladies = "女生";
             menu_gents = "男生";
             menu_kids = "孩子";
             menu_yummy = "yummy";
             menu_gadgets = "装备";
             enroll_product_id = 465;
            agent_product_id = 465;
        }else{
            default_country_iso="en";
            server_url="http://sin.shop.example";
            user_policy_url="http://sin.shop.example/common/zebrapolicy";

            io_server_url = "http://sin.shop.example:3000";
            STS_SERVER_URL = "http://sin.shop.example:4000";
            OSS_ENDPOINT="https://oss-ap-south-1.aliyuncs.com";
            BUCKET_NAME="my-india";
            app_market="https://play.google.com/store/apps/details?id=";
             menu_ladies = "ladies";
             menu_gents = "gents";
             menu_kids = "kids";
             menu_yummy = "yummy";
             menu_gadgets = "gadgets";
            enroll_product_id = 853;
            agent_product_id = 853;
        }
        useServerSetting();
    }

    static {
        // Because the override runs at class load, server_url and cdn_url follow myshop.server
        // even if setServerParams is never called.
        useServerSetting();
    }

    /**
     * The setting myshop.server (a base URL such as http://127.0.0.1:8080) points every host at one
     * server: the shop server, STS, OSS and the CDN there, socket.io on the next port. Without it the
     * hosts above stay.
     */
    private static void useServerSetting() {
        String base = System.getProperty("myshop.server");
        if (base == null) return;
        java.net.URI uri = java.net.URI.create(base);
        server_url = base;
        user_policy_url = base + "/common/zebrapolicy";
        io_server_url = uri.getScheme() + "://" + uri.getHost() + ":" + (uri.getPort() + 1);
        STS_SERVER_URL = base + "/sts";
        OSS_ENDPOINT = base;
        cdn_url = base + "/cdn/" + app_path;
    }

    public static String appVersion = "";
    /** A country code that the share links use in place of the user's own, when set. */
    public static String development_country_code;
    public static final String packageName = "com.ralnoro.myshop";

    public static String menu_home;
}
