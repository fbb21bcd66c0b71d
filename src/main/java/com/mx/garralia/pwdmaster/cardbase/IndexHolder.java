/*
 * Wraps a mutable int index in an object so that callers can share it and change it through a
 * reference.
 */
package com.mx.garralia.pwdmaster.cardbase;

public class IndexHolder {
    public int value;
    public IndexHolder(int index) {
        value = index;
    }
}
