/*
 * Function object that returns true for an order item whose quantity is exactly zero.
 */
package com.ralnoro.basis

import com.ralnoro.myshop.domain.OrderItem

object DeductItemQuantityInShoppingCartPredicate : (OrderItem)->Boolean
{
    override fun invoke(item : OrderItem) : Boolean {
        return item.quantity == 0

    }
}
