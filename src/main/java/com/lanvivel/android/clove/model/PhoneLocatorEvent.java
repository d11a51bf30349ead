/*
 * Declares an empty class with no fields or methods, so instances carry no data.
 */
package com.lanvivel.android.clove.model;

public class PhoneLocatorEvent {

}
