/*
 * Holds a city's area id and display name as public mutable fields.
 */
package com.mx.garralia.weather;

public class WeatherCity {
    public String areaId;    
    public String cityName;    
}
