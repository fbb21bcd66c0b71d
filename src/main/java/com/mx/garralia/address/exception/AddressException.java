/*
 * Checked exception with no extra state, declared by SuggestionProvider.suggest.
 */
package com.mx.garralia.address.exception;

public class AddressException extends Exception {

}
