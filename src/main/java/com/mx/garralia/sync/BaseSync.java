/*
 * Abstract subclass of AbstractSync that adds no members of its own.
 */
package com.mx.garralia.sync;

public abstract class BaseSync extends AbstractSync {

}
