/*
 * Declares an empty public class with no fields or methods.
 */
package com.ralnoro.myshop;

public class DataBindingInfo {
}
