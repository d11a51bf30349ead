package com.github.mikephil.charting.components;

/** Stand-in for MPAndroidChart's Legend; only the shared switches are used. */
public class Legend extends ComponentBase {
}
