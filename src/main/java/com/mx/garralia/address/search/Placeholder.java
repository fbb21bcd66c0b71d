/*
 * Empty class with no fields or methods.
 */
package com.mx.garralia.address.search;

public class Placeholder {

}
