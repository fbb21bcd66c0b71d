package com.mx.garralia.event;

/**
 * Carries no data; receivers react to the type alone.
 */
public class TracelessEvent {
}
