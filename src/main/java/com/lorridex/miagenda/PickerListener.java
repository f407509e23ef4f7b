/*
 * A single callback that receives an integer type and an integer value.
 */
package com.lorridex.miagenda;

interface PickerListener {
    void onValueChanged(int type, int value);
}
