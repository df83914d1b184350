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
    /** The callers read replies with GsonBuilder().setDateFormat("yyyy-MM-dd hh:mm"). */
    public static final String DATE_FORMAT = "yyyy-MM-dd hh:mm";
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
        public String registerId;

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
        public String toUserName, date, message;
        public Integer newMessagesForLowId = 0, newMessagesForHighId = 0;
    }

    public List<Country> countries = new ArrayList<>();
    public List<CatMain> catMains = new ArrayList<>();
    public List<ShopUser> shopUsers = new ArrayList<>();
    public List<Product> products = new ArrayList<>();
    public List<SysValue> sysValues = new ArrayList<>();
    public List<Address> addresses = new ArrayList<>();
    public List<ChatRoom> rooms = new ArrayList<>();
    /** Session token → user id. */
    public Map<String, Integer> sessions = new HashMap<>();

    // ---- Browse: product questions, reviews (rated order items), likes and views per user

    public static class ProductQuestion {
        public Integer id, productId, userId;
        public String question, answer;
    }

    /** An order line; the ones carrying a firstComment are the product's reviews. */
    public static class OrderItem {
        public Integer id, userId, userVersion;
        public String shopUserName;
        public Integer shopId, productId;
        public Float firstScore;
        public String firstComment;
    }

    public static class ProductLike {
        public Integer id, userId, productId;
    }

    public static class ShopLike {
        public Integer id, userId, shopId;
    }

    public static class ProductView {
        public Integer id, userId, productId;
        public String date;
    }

    public List<ProductQuestion> questions = new ArrayList<>();
    public List<OrderItem> orderItems = new ArrayList<>();
    public List<ProductLike> productLikes = new ArrayList<>();
    public List<ShopLike> shopLikes = new ArrayList<>();
    public List<ProductView> views = new ArrayList<>();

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
