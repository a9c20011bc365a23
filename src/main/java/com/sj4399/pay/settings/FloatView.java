/*
 * Declares an empty public class with no fields or methods.
 */
package com.sj4399.pay.settings;

public class FloatView {
}
