/*
 * Declares an empty class with no fields or methods; instances hold no state.
 */
package com.lanvivel.android.clove.model;

public class VibrateEvent {

}
