package com.ralnoro.basis

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ralnoro.myshop.domain.Address
import com.ralnoro.myshop.domain.Bonus
import com.ralnoro.myshop.domain.CatMain
import com.ralnoro.myshop.domain.Country
import com.ralnoro.myshop.domain.Coupon
import com.ralnoro.myshop.domain.Delivery
import com.ralnoro.myshop.domain.Order
import com.ralnoro.myshop.domain.OrderItem
import com.ralnoro.myshop.domain.Product
import com.ralnoro.myshop.domain.ProductModel
import com.ralnoro.myshop.domain.Shop
import com.ralnoro.myshop.domain.ShopChat
import com.ralnoro.myshop.domain.ShopChatRoom
import com.ralnoro.myshop.domain.ShopUser
import com.ralnoro.myshop.domain.SysValue
import com.ralnoro.myshop.domain.User
import java.math.BigDecimal
import java.text.SimpleDateFormat

class MainViewModel : ViewModel() {
    val TAG: String = "MainViewModel"

    val context = AppController.instance

    // model data here
    var products = MutableLiveData<Array<Product>>()
    var myOrderItems = MutableLiveData<Array<OrderItem>>()
    var shopOrderItems = MutableLiveData<Array<OrderItem>>()
    var deliveries = MutableLiveData<Array<Delivery>>()

    // state data here
    val buyingDone = MutableLiveData<Boolean>()
    val myColor = MutableLiveData<String>()
    val homeLoadingDone = MutableLiveData<Boolean>()
    val whatever = MutableLiveData<String>()
    val showShopId = MutableLiveData<Int>()

    // countries
    var countries = MutableLiveData<Array<Country>>()
    var pickCountryFlag = MutableLiveData<Int>(0)

    // get save model
    private val _selectedMainMenu = MutableLiveData<CatMain>()
    private val _catMains = MutableLiveData<Array<CatMain>>()
    private val _location = MutableLiveData<MyLocation>()
    private val _country = MutableLiveData<Country>()
    private val _user = MutableLiveData<User>()
    private val _shopUser = MutableLiveData<ShopUser>()
    val _shop = MutableLiveData<Shop>()
    private val _addresses = MutableLiveData<Array<Address>>()
    private val _newChat = MutableLiveData<ShopChat>()
    private var _searchWords = MutableLiveData<Array<String>>()
    private var _chatToId= MutableLiveData<Int>()
    private var _chatRooms= MutableLiveData<Array<ShopChatRoom>>()
    val shoppingCart = MutableLiveData<Order>()

    var myCoupons = MutableLiveData<Array<Coupon>>()
    var bonuses = MutableLiveData<Array<Bonus>>()

    // save model
    private var _accountNumber: String? = null
    private var _accountName: String? = null

    var sysValues: MutableLiveData<Array<SysValue>> = MutableLiveData()
    var shopCoupons: MutableLiveData<Array<Coupon>> = MutableLiveData()

    private val PREF_NAME = "myshop_model"
    internal var PRIVATE_MODE = 0

    // stores the value as JSON in the shared preferences under the given key
    private inline fun <reified T : Any> saveValue(key: String, value: T?) {
        val delegate = MyDelegate<T>(context, key)
        val editor = delegate.context.getSharedPreferences(delegate.PREF_NAME, delegate.PRIVATE_MODE).edit()
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        if (value == null) {
            editor.putString(delegate.key, null)
        } else {
            editor.putString(delegate.key, gson.toJson(value))
        }
        editor.commit()
    }

    // reads the JSON stored under the given key, null when nothing is stored
    private inline fun <reified T : Any> loadValue(key: String): T? {
        val delegate = MyDelegate<T>(context, key)
        val sharedPreferences = delegate.context.getSharedPreferences(delegate.PREF_NAME, delegate.PRIVATE_MODE)
        val gson = Gson().newBuilder().setDateFormat("yyyy-MM-dd HH:mm").create()
        val string = sharedPreferences.getString(delegate.key, null)
        Log.d(delegate.TAG, "mylife load key is ${delegate.key}")
        // An empty string is read back the same as a missing key, giving null.
        return if (string != null && string != "") gson.fromJson(string, T::class.java) else null
    }

    //= = = = get save model

    fun saveSelectedMainMenu(value: CatMain?) {
        _selectedMainMenu.value = value
        saveValue("selectedMainMenu", value)
    }

    /**
     * Preferences are read only while the cached value is null, so a stored null is looked up
     * again on every call.
     */
    fun loadSelectedMainMenu() : MutableLiveData<CatMain> {
        if (_selectedMainMenu.value == null) {
            _selectedMainMenu.value = loadValue<CatMain>("selectedMainMenu")
        }
        return _selectedMainMenu
    }
    fun saveCatMains(value: Array<CatMain>?) {
        _catMains.value = value
        saveValue("catMains", value)
    }

    fun loadCatMains(): MutableLiveData<Array<CatMain>> {
        if (_catMains.value == null) {
            _catMains.value = loadValue<Array<CatMain>>("catMains")
        }
        return _catMains
    }

    fun saveLocation(value: MyLocation?) {
        _location.value = value
        saveValue("_location", value)
    }

    fun loadLocation(): MutableLiveData<MyLocation> {
        if (_location.value == null) {
            _location.value = loadValue<MyLocation>("_location")
        }
        return _location
    }

    fun saveCountry(value: Country?) {
        _country.value = value
        saveValue("country", value)
    }

    fun loadCountry(): MutableLiveData<Country> {
        if (_country.value == null) {
            _country.value = loadValue<Country>("country")
        }
        return _country
    }
    fun saveUser(value: User?) {
        _user.value = value
        saveValue("user", value)
    }

    fun loadUser(): MutableLiveData<User> {
        if (_user.value == null) {
            _user.value = loadValue<User>("user")
        }
        return _user
    }

    fun saveShopUser(value: ShopUser?) {
        _shopUser.value = value
        saveValue("shopUser", value)
    }

    fun loadShopUser(): MutableLiveData<ShopUser> {
        if (_shopUser.value == null) {
            _shopUser.value = loadValue<ShopUser>("shopUser")
        }
        return _shopUser
    }

    fun saveShop(value: Shop?) {
        _shop.value = value
        saveValue("shop", value)
    }

    fun loadShop(): MutableLiveData<Shop> {
        if (_shop.value == null) {
            _shop.value = loadValue<Shop>("shop")
        }
        return _shop
    }
    fun saveAddresses(value: Array<Address>?) {
        _addresses.value = value
        saveValue("addresses", value)
    }

    fun loadAddresses(): MutableLiveData<Array<Address>> {
        if (_addresses.value == null) {
            _addresses.value = loadValue<Array<Address>>("addresses")
        }
        return _addresses
    }

    fun saveChat(value: ShopChat?) {
        _newChat.value = value
        saveValue("newChat", value)
    }

    fun loadChat(): MutableLiveData<ShopChat> {
        if (_newChat.value == null) {
            _newChat.value = loadValue<ShopChat>("newChat")
        }
        return _newChat
    }
    fun saveSearchWords(value: Array<String>?) {
        _searchWords.value = value
        saveValue("searchWords", value)
    }

    fun loadSearchWords(): MutableLiveData<Array<String>> {
        if (_searchWords.value == null) {
            _searchWords.value = loadValue<Array<String>>("searchWords")
        }
        // This never leaves the value null, which putKeyword relies on.
        if (_searchWords.value == null) {
            _searchWords.value = arrayOf()
        }
        return _searchWords
    }

    fun saveChatToId(value: Int?) {
        _chatToId.value = value
        saveValue("chatToId", value)
    }

    fun loadChatToId(): MutableLiveData<Int> {
        if (_chatToId.value == null) {
            _chatToId.value = loadValue<Int>("chatToId")
        }
        return _chatToId
    }

    fun saveChatRooms(value: Array<ShopChatRoom>?) {
        _chatRooms.value = value
        saveValue("chatRooms", value)
    }

    fun loadChatRooms(): MutableLiveData<Array<ShopChatRoom>> {
        if (_chatRooms.value == null) {
            _chatRooms.value = loadValue<Array<ShopChatRoom>>("chatRooms")
        }
        return _chatRooms
    }

    // shopping cart

    fun updateShoppingCart() : Int {
        val order = shoppingCart.value!!
        val orderItems = ArrayList<OrderItem>(order.items!!.toMutableList())
        val shopUser = loadShopUser().value
        val priceType = if (shopUser?.rights == null || !shopUser.rights!!.contains("agent")) {
            "retail"
        } else {
            "agent"
        }
        val country = loadCountry().value
        // The total is rebuilt from zero, so earlier totals never accumulate.
        order.total = BigDecimal.valueOf(0)
        for (orderItem in orderItems) {
            val model = orderItem.model
            val price:BigDecimal? = MyHelper.getProductPrice(model, country, priceType, orderItem.quantity!!)
            val coupon: Coupon? = orderItem.coupon
            val couponValue = coupon?.value ?: BigDecimal.valueOf(0)
            val exchange = MyHelper.getExportMoney(couponValue, country)
            orderItem.price = price
            orderItem.couponValue = exchange
            // Line total is price × quantity − coupon value converted for the country + adjust.
            // For example, 10 × 3 − 5 + 2 = 27.
            orderItem.total = price!!.multiply(BigDecimal.valueOf(orderItem.quantity!!.toLong())).subtract(exchange).add(orderItem.adjust ?: BigDecimal.valueOf(0))
            orderItem.currency = country!!.currencySign
            order.total = order.total!!.add(orderItem.total!!)
        }
        order.items = orderItems.toTypedArray()
        order.currency = country!!.currencySign
        return GV.succeed
    }

    fun putInShoppingCart(product: Product, model: ProductModel, option: String?, coupon: Coupon?) : Int {
        val order = shoppingCart.value!!
        val orderItems = ArrayList<OrderItem>(shoppingCart.value!!.items!!.toMutableList())
        val oldOrderItem = orderItems.firstOrNull { it.productId == product.id }
        // The limit is checked only against the quantity of the first cart line for this product,
        // not the sum across its models or options.
        if (oldOrderItem != null && oldOrderItem.quantity!! >= product.maxCanBuy!!) {
            return GV.CanNotBuyMore
        }
        var refresh = false
        orderItems.forEach {
            if (it.model!!.id == model.id) {
                // Lines merge only when the model matches, the option matches (or both are blank
                // and the model has no options), and neither line carries a coupon. Otherwise a
                // new line is added.
                if ((it.model!!.options.isNullOrBlank() && it.modelOption.isNullOrBlank()) || it.modelOption == option) {
                    if (it.coupon == null && coupon == null) {
                        it.quantity = (it.quantity ?: 0) + 1
                        refresh = true
                    }
                }
            }
        }
        if (!refresh) {
            val orderItem = OrderItem()
            val user = loadUser().value!!
            orderItem.userId = user.id
            orderItem.shopUserName = user.username
            orderItem.shopsUsersId = product.userId
            orderItem.shopId = product.shopId
            orderItem.shopName = product.shopName
            // A new line starts at the model's minimum quantity, not at 1.
            orderItem.quantity = model.minCanBuy
            orderItem.model = model
            orderItem.modelName = model.name
            orderItem.modelOption = option
            orderItem.productId = product.id
            orderItem.productName = product.name
            orderItem.productMaxCanBuy = product.maxCanBuy
            orderItem.status = OrderItem.Status.cart
            // Attaching a coupon marks it used in myCoupons, so the same coupon is not offered
            // again.
            if (coupon != null) {
                coupon.status = Coupon.Status.used
                putMyCoupon(coupon)
                orderItem.coupon = coupon
            }
            // New lines go to the front, so the most recently added item is listed first.
            orderItems.add(0, orderItem)
        }
        val shopUser = loadShopUser().value

        // Agent pricing applies only when a shop user exists and its rights contain "agent".
        // Without a shop user, retail pricing is used.
        val priceType = if (shopUser?.rights == null || !shopUser.rights!!.contains("agent")) {
            "retail"
        } else {
            "agent"
        }
        val country = loadCountry().value
        order.total = BigDecimal.valueOf(0)
        order.currency = country!!.currencySign
        for (orderItem in orderItems) {
            val itemModel= orderItem.model
            // The price is looked up for the line's current quantity, so every line is repriced on
            // each change.
            val price:BigDecimal? = MyHelper.getProductPrice(itemModel, country, priceType, orderItem.quantity!!)
            val itemCoupon: Coupon? = orderItem.coupon
            val couponValue = MyHelper.getExportMoney(itemCoupon?.value ?: BigDecimal.valueOf(0), country)
            orderItem.price = price
            orderItem.couponValue = couponValue
            // Line total is price × quantity − coupon value − adjust. For example, 10 × 3 − 5 − 2
            // = 23.
            orderItem.total = price!!.multiply(BigDecimal.valueOf(orderItem.quantity!!.toLong())).subtract(couponValue).subtract(orderItem.adjust ?: BigDecimal.valueOf(0))
            orderItem.currency = country.currencySign
            order.total = order.total!!.add(orderItem.total!!)
        }
        order.items = orderItems.toTypedArray()
        order.currency = country.currencySign
        shoppingCart.value = order
        return GV.succeed
    }

    fun addItemQuantityInShoppingCart(item: OrderItem) : Int {
        val order = shoppingCart.value!!
        val orderItems = ArrayList<OrderItem>(shoppingCart.value!!.items!!.toMutableList())
        val oldOrderItem = orderItems.firstOrNull { it.productId == item.productId }
        if (oldOrderItem != null && oldOrderItem.quantity!! >= item.productMaxCanBuy!!) {
            return GV.CanNotBuyMore
        }
        val country = loadCountry().value
        val shopUser = loadShopUser().value
        val priceType = if (shopUser?.rights == null || !shopUser.rights!!.contains("agent")) {
            "retail"
        } else {
            "agent"
        }
        orderItems.forEach {
            if (it.model!!.id == item.model!!.id) {
                // Only coupon-free lines of the same model and option are incremented. Their
                // coupon value is reset to zero.
                if (it.modelOption == item.modelOption && it.coupon == null) {
                    it.quantity = (it.quantity ?: 0) + 1
                    it.price = MyHelper.getProductPrice(it.model, country, priceType, it.quantity!!)
                    it.couponValue = BigDecimal.valueOf(0)
                    it.total = it.price!!.multiply(BigDecimal.valueOf(it.quantity!!.toLong())).subtract(it.adjust ?: BigDecimal.valueOf(0))
                    it.currency = country!!.currencySign
                }
            }
        }
        order.items = orderItems.toTypedArray()
        order.total = BigDecimal.valueOf(0)
        orderItems.forEach {
            order.total = order.total!!.add(it.total!!)
        }
        order.currency = country!!.currencySign
        shoppingCart.value = order
        return GV.succeed
    }

    fun deductItemQuantityInShoppingCart(item: OrderItem) {
        val order = shoppingCart.value!!
        val orderItems = ArrayList<OrderItem>(shoppingCart.value!!.items!!.toMutableList())
        val country = loadCountry().value
        val priceType = if (loadShopUser().value?.rights?.contains("agent") == true) "agent" else "retail"
        orderItems.forEach {
            if (it.model!!.id == item.model!!.id) {
                if (it.modelOption == item.modelOption && it.coupon?.id == item.coupon?.id) {
                    // When the caller's item is at the model minimum, the line drops to 0 instead
                    // of going below it. For example, with minCanBuy 2, a quantity of 2 removes
                    // the line rather than leaving 1.
                    it.quantity = if (item.quantity == item.model!!.minCanBuy) {
                        0
                    } else {
                        (it.quantity ?: 0) - 1
                    }
                    if (it.quantity!! > 0) {
                        it.price = MyHelper.getProductPrice(it.model, country, priceType, it.quantity!!)
                        it.couponValue = BigDecimal.valueOf(0)
                        it.total = it.price!!.multiply(BigDecimal.valueOf(it.quantity!!.toLong())).subtract(it.adjust ?: BigDecimal.valueOf(0))
                        it.currency = country!!.currencySign
                    }
                    // A matched line's coupon goes back to unused on every deduction, not only
                    // when the line is removed.
                    if (it.coupon != null) {
                        it.coupon!!.status = Coupon.Status.unused
                        putMyCoupon(it.coupon!!)
                    }
                }
            }
        }
        // Lines at zero are dropped after the loop, so the list is not changed while it is being
        // iterated.
        orderItems.removeAll { it.quantity!! <= 0 }
        order.items = orderItems.toTypedArray()
        order.total = BigDecimal.valueOf(0)
        orderItems.forEach {
            order.total = order.total!!.add(it.total!!)
        }
        order.currency = country!!.currencySign
        shoppingCart.value = order
    }

    // coupons
    fun putMyCoupon(coupon: Coupon) {
        if (myCoupons.value == null) {
            myCoupons.value = arrayOf()
        }
        val old = myCoupons.value!!.firstOrNull { it.id == coupon.id }
        if (old != null) {
            // An existing coupon with the same id is replaced in place, keeping its position. The
            // value is re-set so observers are notified.
            myCoupons.value!![myCoupons.value!!.indexOf(old)] = coupon
            myCoupons.value = myCoupons.value!!
        } else {
            val collection = myCoupons.value!!.toMutableList()
            collection.add(coupon)
            myCoupons.value = collection.toTypedArray()
        }
    }

    // bonuses
    fun putBonus(bonus: Bonus) {
        if (bonuses.value == null) {
            bonuses.value = arrayOf()
        }
        val old = bonuses.value!!.firstOrNull { it.id == bonus.id }
        if (old != null) {
            bonuses.value!![bonuses.value!!.indexOf(old)] = bonus
            bonuses.value = bonuses.value!!
        } else {
            val collection = bonuses.value!!.toMutableList()
            // New bonuses go to the front. Updates to an existing id keep their position.
            collection.add(0, bonus)
            bonuses.value = collection.toTypedArray()
        }
    }

    // account name and number
    fun saveAccountNumber(value: String?) {
        _accountNumber = value ?: ""
        saveValue("accountNumber", value)
    }

    /**
     * The cached value is read from preferences only while it is null. Saving maps a null value to
     * an empty string in memory.
     */
    fun loadAccountNumber(): String {
        if (_accountNumber == null) {
            _accountNumber = loadValue<String>("accountNumber") ?: ""
        }
        return _accountNumber!!
    }

    fun saveAccountName(value: String?) {
        _accountName = value ?: ""
        saveValue("accountName", value)
    }

    fun loadAccountName(): String {
        if (_accountName == null) {
            _accountName = loadValue<String>("accountName") ?: ""
        }
        return _accountName!!
    }

    // coupon reminds
    private var _couponReminds = 0
    fun saveCouponReminds(value: Int) {
        _couponReminds = value
        saveValue("couponReminds", _couponReminds)
        Log.d(TAG, "shopUser coupon reminds save to $_couponReminds")
    }

    fun loadCouponReminds(): Int {
        // Zero doubles as "not loaded", so a cached 0 reads preferences again on each call.
        if (_couponReminds == 0) {
            _couponReminds = loadValue<Int>("couponReminds") ?: 0
        }
        Log.d(TAG, "shopUser coupon reminds load to $_couponReminds")
        return _couponReminds
    }

    // username reminds
    private var _usernameReminds = 0
    fun saveUsernameReminds(value: Int) {
        _usernameReminds = value
        saveValue("_usernameReminds", _usernameReminds)
    }

    fun loadUsernameReminds(): Int {
        if (_usernameReminds == 0) {
            _usernameReminds = loadValue<Int>("_usernameReminds") ?: 0
        }
        return _usernameReminds
    }

    // password reminds
    private var _passwordReminds = 0
    fun savePasswordReminds(value: Int) {
        _passwordReminds = value
        saveValue("passwordReminds", _passwordReminds)
    }

    fun loadPasswordReminds(): Int {
        if (_passwordReminds == 0) {
            _passwordReminds = loadValue<Int>("passwordReminds") ?: 0
        }
        return _passwordReminds
    }

    // reminds
    private var _reminds = 0
    /**
     * This value is kept only in memory and is not persisted.
     */
    fun saveReminds(value: Int) {
        _reminds = value
    }

    fun loadReminds(): Int {
        return _reminds
    }

    // chats
    fun zeroNewMessagesInChatRoom(chatToId: Int) {
        val userId = loadUser().value!!.id!!
        val userIds = arrayOf(userId, chatToId)
        userIds.sort()
        // A room id is the two user ids sorted numerically and joined by a dash, so users 12 and 7
        // share room "7-12" whichever side sends. Each side has its own unread counter:
        // newMessagesForLowId belongs to the lower id.
        val id = "${userIds[0]}-${userIds[1]}"
        loadChatRooms().value?.firstOrNull { it.room == id }?.apply {
            // This resets only the current user's own counter and leaves the other side's
            // untouched.
            if (loadUser().value!!.id!! == userIds[0]) {
                newMessagesForLowId = 0
            } else {
                newMessagesForHighId = 0
            }
            saveChatRooms(loadChatRooms().value!!.toMutableList().toTypedArray())
        }
    }

    /**
     * Adds a new room at the front of the list with one unread message for the current user's
     * side. For an existing room it bumps that side's counter. The new-room branch requires the
     * stored room array to be non-null.
     */
    fun createNewChatRoomIfNecessaryFor(chat: ShopChat, fromName: String) {
        val userId = loadUser().value!!.id!!
        val userIds = arrayOf(userId, chat.fromUserId!!)
        userIds.sort()
        val id = "${userIds[0]}-${userIds[1]}"
        val room = loadChatRooms().value?.firstOrNull { it.room == id }
        if (room == null) {
            val newRoom = ShopChatRoom()
            newRoom.room = id
            newRoom.fromUserId = chat.fromUserId
            newRoom.fromUserName = fromName
            newRoom.toUserId = chat.toUserId
            newRoom.toUserName = loadUser().value!!.username
            newRoom.date = chat.date
            newRoom.message = chat.message
            if (loadUser().value!!.id!! == userIds[0]) {
                newRoom.newMessagesForLowId = 1
            } else {
                newRoom.newMessagesForHighId = 1
            }
            val collection = loadChatRooms().value!!.toMutableList()
            collection.add(0, newRoom)
            saveChatRooms(collection.toTypedArray())
        } else {
            if (loadUser().value!!.id!! == userIds[0]) {
                // The unread count is not raised while the current chat target (chatToId) is the
                // sender, since that conversation is open.
                if (loadChatToId().value == null || loadChatToId().value != userIds[1]) {
                    room.newMessagesForLowId = room.newMessagesForLowId!! + 1
                }
            }
            if (loadUser().value!!.id!! == userIds[1]) {
                if (loadChatToId().value == null || loadChatToId().value != userIds[0]) {
                    room.newMessagesForHighId = room.newMessagesForHighId!! + 1
                }
            }
            room.message = chat.message
            // The room keeps only the day part of chat.date. Parsing throws if chat.date does not
            // match "yyyy-MM-dd HH:mm".
            room.date = SimpleDateFormat("yyyy-MM-dd").format(SimpleDateFormat("yyyy-MM-dd HH:mm").parse(chat.date))
            // Re-saving persists the room that was mutated in place and notifies observers of the
            // list.
            saveChatRooms(loadChatRooms().value!!.toMutableList().toTypedArray())
        }
    }

    /**
     * Resets per-user state on sign-out. Persisted fields are overwritten and in-memory lists are
     * emptied. The account name and number get placeholder text rather than null.
     */
    fun clear() {
        saveReminds(0)
        saveCouponReminds(0)
        saveUsernameReminds(0)
        savePasswordReminds(0)
        saveUser(null)
        saveShopUser(null)
        saveShop(null)
        saveAddresses(null)
        saveChat(null)
        saveChatToId(null)
        // Search words and chat rooms are stored as empty arrays rather than null, keeping them
        // non-null for later reads.
        saveSearchWords(arrayOf())
        saveChatRooms(arrayOf())
        saveSelectedMainMenu(null)
        saveAccountName("account name")
        saveAccountNumber("account number")

        products.value = arrayOf()
        shopCoupons.value = arrayOf()
        myCoupons.value = arrayOf()
        shoppingCart.value = null
        bonuses.value = arrayOf()
        deliveries.value = arrayOf()
        myOrderItems.value = arrayOf()
        shopOrderItems.value = arrayOf()
    }

    /**
     * Loads session state from a server reply. catMains must be non-null.
     */
    fun initModel(rd: ReplyData) {
        saveCatMains(rd.catMains!!)
        saveUser(rd.user)
        saveShopUser(rd.shopUser)
        saveShop(rd.shopUser?.shop)
        saveAddresses(rd.addresses)

        saveChat(null)
        saveChatToId(null)
        // Search history is kept across sessions, only loaded here, not reset.
        loadSearchWords()
        saveChatRooms(rd.rooms)

        saveAccountName(rd.accountName ?: "account name")
        saveAccountNumber(rd.accountNumber ?: "account number")

        // The stored country is overwritten only when the reply carries one.
        rd.country?.let {
            saveCountry(it)
        }

        products.value = arrayOf()
        shopCoupons.value = arrayOf()
        myCoupons.value = rd.myCoupons
        shoppingCart.value = rd.shoppingCart
        // An empty item array is guaranteed so the cart functions can rely on items being
        // non-null.
        if (shoppingCart.value?.items == null) {
            shoppingCart.value?.items = arrayOf()
        }
        deliveries.value = arrayOf()
        myOrderItems.value = arrayOf()
        shopOrderItems.value = arrayOf()

        rd.color?.let {
            myColor.value = it
        }
    }

    fun putProduct(product: Product) {
        if (products.value == null) {
            products.value = arrayOf()
        }
        val old = products.value!!.firstOrNull { it.id == product.id }
        if (old != null) {
            products.value!![products.value!!.indexOf(old)] = product
            products.value = products.value!!
        } else {
            val collection = products.value!!.toMutableList()
            collection.add(product)
            products.value = collection.toTypedArray()
        }
    }

    /**
     * Removal matches by equals on the whole product, not by id.
     */
    fun removeProduct(product: Product) {
        if (products.value == null) {
            products.value = arrayOf()
        }
        val collection = products.value!!.toMutableList()
        collection.remove(product)
        products.value = collection.toTypedArray()
    }

    fun putSysValue(sv: SysValue) {
        if (sysValues.value == null) {
            sysValues.value = arrayOf()
        }
        val old = sysValues.value!!.firstOrNull { it.id == sv.id }
        if (old != null) {
            sysValues.value!![sysValues.value!!.indexOf(old)] = sv
            sysValues.value = sysValues.value!!
        } else {
            val collection = sysValues.value!!.toMutableList()
            collection.add(sv)
            sysValues.value = collection.toTypedArray()
        }
    }

    fun putShopCoupon(coupon: Coupon) {
        if (shopCoupons.value == null) {
            shopCoupons.value = arrayOf()
        }
        val old = shopCoupons.value!!.firstOrNull { it.id == coupon.id }
        if (old != null) {
            shopCoupons.value!![shopCoupons.value!!.indexOf(old)] = coupon
            shopCoupons.value = shopCoupons.value!!
        } else {
            val collection = shopCoupons.value!!.toMutableList()
            collection.add(coupon)
            shopCoupons.value = collection.toTypedArray()
        }
    }

    fun removeShopCoupon(coupon: Coupon) {
        if (shopCoupons.value == null) {
            shopCoupons.value = arrayOf()
        }
        // Removal matches by id. A coupon not in the list leaves it unchanged.
        val old = shopCoupons.value!!.firstOrNull { it.id == coupon.id }
        val collection = shopCoupons.value!!.toMutableList()
        old?.let {
            collection.remove(old)
        }
        shopCoupons.value = collection.toTypedArray()
    }

    fun putDelivery(delivery: Delivery) {
        if (deliveries.value == null) {
            deliveries.value = arrayOf()
        }
        val old = deliveries.value!!.firstOrNull { it.id == delivery.id }
        if (old != null) {
            deliveries.value!![deliveries.value!!.indexOf(old)] = delivery
            deliveries.value = deliveries.value!!
        } else {
            val collection = deliveries.value!!.toMutableList()
            collection.add(delivery)
            deliveries.value = collection.toTypedArray()
        }
    }

    fun putKeyword(keyword: String) {
        // Moves the keyword to the front without duplicates. For example, ["b","a"] plus "a"
        // becomes ["a","b"].
        val words = ArrayList<String>(loadSearchWords().value!!.toMutableList())
        words.removeAll {
            it == keyword
        }
        words.add(0, keyword)
        saveSearchWords(words.toTypedArray())
    }
}
