package com.mx.garralia.event;

/**
 * Asks the home to open its news list.
 */
public class HomePerformOpenEvent {
}
