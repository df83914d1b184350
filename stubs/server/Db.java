// Stand-in for the shop server's database (not served here): the shop's data in plain in-memory
// lists, filled from seed.json at start. Field names follow the app's myshop/domain classes, so a
// record serializes to what the app's Gson reads.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class Db {
    /** The callers read replies with GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm"). */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).disableHtmlEscaping().create();

    public static class Country {
        public Integer id;
        public String countryName, countryCodeBaidu, countryCodeIso, countryCodePhone, currencySign;
        public BigDecimal currencyRound, exchangeRate;
        public BigDecimal airWeight, airSize, seaWeight, seaSize, frontStoreWeight, frontStoreSize, deliverWeight, deliverSize;
        public Integer airDays, seaDays, frontStoreDays, deliverDays;
        public String hotKeys, payMethods, payAccount;
    }

    public static class CatSub {
        public Integer id;
        public String name;
    }

    public static class CatMain {
        public Integer id;
        public String name;
        public List<CatSub> catSubs = new ArrayList<>();
    }

    public static class User {
        public Integer id, version;
        public String mobile, username, email, messenger, truename, sid, city;
        public Boolean headPhoto, hasPassword;
        /** Never sent: transient fields are left out by Gson. */
        public transient String password;
    }

    public static class Shop {
        public Integer id, version, userId, userVersion;
        public String mobile, name, intro, shopApplication, sellCountries, stockCountries;
        public Integer numOfSolds, numOfLikes;
        public String accountNumber, accountName;
        public Boolean approved, export;
    }

    /** The user as a member of this app: rights, balance and the shop they own. */
    public static class ShopUser {
        public Integer id;
        public User user;
        public String date, rights;
        public Integer inviterId;
        public String keywords;
        public Shop shop;
        public BigDecimal balance = BigDecimal.ZERO, frozen = BigDecimal.ZERO;
        public String registerId, firebaseToken;

        public boolean hasRight(String right) {
            return rights != null && List.of(rights.split(",")).contains(right);
        }
    }

    public enum DeliverMode { air, sea }

    public static class ProductModel {
        public Integer id, pv;
        public String name, intro, options;
        public BigDecimal inPrice, profitRetail, profitAgent, deductProfitOneMore, deductDeliverOneMore, weight, size;
        public String frontStoreCountries;
        public BigDecimal price;
        public DeliverMode deliverMode;
        public Integer minCanBuy;
        public Boolean export;
    }

    public static class Product {
        public Integer id, shopId;
        public String shopName;
        public Integer userId;
        public String name;
        public CatMain catMain;
        public CatSub catSub;
        public String tags, intro, brand, priceSlogan, buySlogan;
        public BigDecimal lowestPrice;
        public String date;
        public Boolean online;
        public Integer numOfSolds, numOfLikes;
        public Float score;
        public List<ProductModel> models = new ArrayList<>();
        public String options;
        public Integer maxCanBuy;
        public String sellCountries;
        public BigDecimal advFee;
        public String adminNote;
        public Boolean export;
        public String pvs;
    }

    public static class SysValue {
        public Integer id;
        public String name, value, type, region;
        public Integer weight;
    }

    public static class Address {
        public Integer id, userId;
        public String name, mobile, country, province, city, address;
        public Boolean defaultUse;
    }

    /** A chat room between two users; room is "<lower id>-<higher id>", as the app builds it. */
    public static class ChatRoom {
        public String room;
        public Integer fromUserId;
        public String fromUserName;
        public Integer toUserId;
        public String toUserName, date, message, topic;
        public Integer productId;
        public Integer newMessagesForLowId = 0, newMessagesForHighId = 0;
    }

    // ---- chat: messages per pair of users
    public static class ShopChat {
        public Integer id, fromUserId, toUserId, productId, shopId, orderItemId;
        public String message, date;
    }

    public List<ShopChat> chats = new ArrayList<>();
    // ---- Mine: likes, views, bonuses and coupons, each kept with the user it belongs to

    public static class ProductLike {
        public Integer id, userId;
        public Product product;
    }

    public static class ShopLike {
        public Integer id, userId;
        public Shop shop;
    }

    public static class ProductView {
        public Integer id, userId;
        public Product product;
        public String date;
    }

    /** A change of a shop user's balance; business is a Bonus.Business name. */
    public static class Bonus {
        public Integer id, shopUserId;
        public BigDecimal value;
        public String business, note;
        public Integer userId, userVersion, productId, orderItemId;
        public String date;
    }

    /** A shop's coupon (status "shop"); dates are yyyy-MM-dd, the coupon ends at dateEnd's start. */
    public static class Coupon {
        public Integer id, shopId;
        public String shopName;
        public Integer shopOwnerId, shopOwnerVersion;
        public String name;
        public BigDecimal value, priceMin;
        public String dateStart, dateEnd, memo, status;
        public Integer quantityAll, quantityLeft, quantityUsed;
        public String tag;
        public Boolean newCustomerOnly;
        public String pickCode;
    }

    /** A coupon a user has picked: status unused or used. */
    public static class PickedCoupon {
        public Integer userId, couponId;
        public String status;
    }

    public List<ProductLike> productLikes = new ArrayList<>();
    public List<ShopLike> shopLikes = new ArrayList<>();
    public List<ProductView> views = new ArrayList<>();
    public List<Bonus> bonuses = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    public List<PickedCoupon> pickedCoupons = new ArrayList<>();

    /** Records that the user read the product's page: one view a product, moved to the latest. */
    public void recordView(Integer userId, Product product) {
        views.removeIf(v -> v.userId.equals(userId) && v.product.id.equals(product.id));
        ProductView v = new ProductView();
        v.id = nextId(views, x -> x.id);
        v.userId = userId;
        v.product = product;
        v.date = now();
        views.add(v);
    }

    /** A picked coupon as the app reads it: the shop's coupon with the user's status, expired after its end. */
    public Coupon myCoupon(PickedCoupon p) {
        Coupon c = GSON.fromJson(GSON.toJson(first(coupons, x -> x.id.equals(p.couponId))), Coupon.class);
        c.status = p.status.equals("unused") && today().compareTo(c.dateEnd) >= 0 ? "expired" : p.status;
        return c;
    }

    public List<Coupon> myCoupons(Integer userId) {
        List<Coupon> r = new ArrayList<>();
        for (PickedCoupon p : pickedCoupons) if (p.userId.equals(userId)) r.add(myCoupon(p));
        return r;
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    // ---- end of Mine

    // ---- Owner: the general invite coupon, orders and their items, deliveries

    /** The coupon every user whose shop is not approved can hand out; each gets a copy coded "<user id>-<rest>". */
    public Coupon generalInviteCoupon;

    /** One line of an order, with the fields of the app's OrderItem; status is an OrderItem.Status name. */
    public static class OrderItem {
        public Integer id, orderId, userId, userVersion;
        public String shopUserName;
        public Integer shopsUsersId, shopsUsersVersion, shopId;
        public String shopName;
        public Integer productId;
        public String productName;
        public Integer productMaxCanBuy;
        public ProductModel model;
        public String modelName, modelOption;
        public Integer quantity;
        public BigDecimal price;
        public Coupon coupon;
        public BigDecimal couponValue, adjust, total;
        public String currency;
        public BigDecimal paid;
        public String payMethod, address, deliveryNumber, date, status;
        public Float firstScore, secondScore;
        public String firstComment, helperInfo;
    }

    /** A user's order; the cart is the user's order in status cart. */
    public static class Order {
        public Integer id, userId;
        public String shopUserName;
        public Coupon coupon;
        public Address address;
        public BigDecimal total;
        public String currency, date, status;
        public Boolean paid;
        public String payMethod;
        public List<OrderItem> items = new ArrayList<>();
    }

    /** A stop of a delivery; status is estimate or arrived. */
    public static class DeliverySite {
        public Integer id;
        public String name, date, phone, note, status;
    }

    /** A shop's parcel, known by its number; the order items delivered with that number travel in it. */
    public static class Delivery {
        public Integer id, shopId;
        public String number, date, status;
        public List<DeliverySite> sites = new ArrayList<>();
    }

    public List<Order> orders = new ArrayList<>();
    public List<Delivery> deliveries = new ArrayList<>();

    public List<OrderItem> orderItems() {
        List<OrderItem> r = new ArrayList<>();
        for (Order o : orders) r.addAll(o.items);
        return r;
    }

    public Order order(Integer id) {
        return first(orders, o -> o.id.equals(id));
    }

    /** The delivery an order item went with: its shop's delivery of the item's number. */
    public Delivery deliveryOf(OrderItem oi) {
        return first(deliveries, d -> d.shopId.equals(oi.shopId) && d.number.equals(oi.deliveryNumber));
    }

    // ---- end of Owner
    // ---- Share: the shares of products and the coupon codes users tie to products

    public static class ProductShare {
        public Integer productId, userId;
        public String date;
    }

    public static class ProductCoupon {
        public Integer productId, couponId, userId;
    }

    public List<ProductShare> shares = new ArrayList<>();
    public List<ProductCoupon> productCoupons = new ArrayList<>();

    public List<Country> countries = new ArrayList<>();
    public List<CatMain> catMains = new ArrayList<>();
    public List<ShopUser> shopUsers = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<SysValue> sysValues = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    public List<ChatRoom> rooms = new ArrayList<>();
    /** Session token → user id. */
    public Map<String, Integer> sessions = new HashMap<>();

    // ---- Account: login codes, users by mobile

    /** Mobile → the login code last sent to it (by SMS, or reserved for a phone verification). */
    public Map<String, String> smsCodes = new HashMap<>();

    public ShopUser shopUserByMobile(String mobile) {
        return first(shopUsers, su -> mobile.equals(su.user.mobile));
    }

    /** A new member known by the mobile number only: no name, no password, no rights. */
    public ShopUser newShopUser(String mobile) {
        ShopUser su = new ShopUser();
        su.id = nextId(shopUsers, x -> x.id);
        su.user = new User();
        su.user.id = nextId(shopUsers, x -> x.user.id);
        su.user.version = 0;
        su.user.mobile = mobile;
        su.user.headPhoto = false;
        su.user.hasPassword = false;
        su.date = now();
        su.rights = "";
        su.keywords = "";
        shopUsers.add(su);
        return su;
    }

    // ---- Browse: product questions; reviews are the rated order items, likes and views are in Mine's block

    public static class ProductQuestion {
        public Integer id, productId, userId;
        public String question, answer;
    }

    public List<ProductQuestion> questions = new ArrayList<>();
    // ---- Catalog: the day (yyyy-MM-dd) each product's advertising fee was last charged
    public Map<Integer, String> advertisedOn = new HashMap<>();

    // ---- Buy: the cart is the user's order in status cart (orders are in Owner's block)

    /** The user's cart, made on first use; it goes to the user's default (else first) address, or an empty one. */
    public Order cart(ShopUser su) {
        Order o = first(orders, x -> x.userId.equals(su.user.id) && "cart".equals(x.status));
        if (o == null) {
            o = new Order();
            o.id = nextId(orders, x -> x.id);
            o.userId = su.user.id;
            o.shopUserName = su.user.username;
            o.total = BigDecimal.ZERO;
            o.status = "cart";
            o.date = now();
            orders.add(o);
        }
        if (o.address == null || o.address.id == null || o.address.id == 0) {
            List<Address> mine = all(addresses, a -> su.user.id.equals(a.userId));
            Address a = first(mine, x -> Boolean.TRUE.equals(x.defaultUse));
            o.address = a != null ? a : mine.isEmpty() ? emptyAddress(su) : mine.get(0);
        }
        return o;
    }

    /** No address yet: every column filled as a table of non-null columns gives it. */
    static Address emptyAddress(ShopUser su) {
        Address a = new Address();
        a.id = 0;
        a.userId = su.user.id;
        a.name = a.mobile = a.country = a.province = a.city = a.address = "";
        a.defaultUse = false;
        return a;
    }

    // ---- end of Buy

    /** Reads seed.json: from the class path (/server/seed.json), else from stubs/server/seed.json. */
    public static Db load() {
        try (InputStream in = openSeed()) {
            Db db = GSON.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Db.class);
            if (db.sessions == null) db.sessions = new HashMap<>();
            return db;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    private static InputStream openSeed() throws Exception {
        InputStream in = Db.class.getResourceAsStream("/server/seed.json");
        if (in != null) return in;
        Path p = Paths.get(System.getProperty("stub.seed", "stubs/server/seed.json"));
        return Files.newInputStream(p);
    }

    // ---- look-ups

    public static <T> T first(List<T> list, Predicate<T> p) {
        for (T t : list) if (p.test(t)) return t;
        return null;
    }

    public static <T> List<T> all(List<T> list, Predicate<T> p) {
        List<T> r = new ArrayList<>();
        for (T t : list) if (p.test(t)) r.add(t);
        return r;
    }

    public ShopUser shopUserById(Integer userId) {
        return first(shopUsers, su -> su.user.id.equals(userId));
    }

    public ShopUser shopUserByToken(String token) {
        Integer userId = token == null ? null : sessions.get(token);
        return userId == null ? null : shopUserById(userId);
    }

    public Shop shop(Integer id) {
        ShopUser su = first(shopUsers, x -> x.shop != null && x.shop.id.equals(id));
        return su == null ? null : su.shop;
    }

    public Product product(Integer id) {
        return first(products, p -> p.id.equals(id));
    }

    public String sysValue(String name) {
        SysValue sv = first(sysValues, s -> name.equals(s.name));
        return sv == null ? null : sv.value;
    }

    /** The country of a location code: the Baidu code first, then the ISO code. */
    public Country countryByCode(String code) {
        Country c = first(countries, x -> code.equals(x.countryCodeBaidu));
        return c != null ? c : first(countries, x -> code.equalsIgnoreCase(x.countryCodeIso));
    }

    // ---- changes

    /** Starts a session for the user and returns its token. */
    public String newToken(Integer userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    /** The next free id of a list whose elements carry an Integer id. */
    public static <T> int nextId(List<T> list, java.util.function.Function<T, Integer> id) {
        int max = 0;
        for (T t : list) max = Math.max(max, id.apply(t));
        return max + 1;
    }

    public static String now() {
        return new SimpleDateFormat(DATE_FORMAT).format(new Date());
    }
}
