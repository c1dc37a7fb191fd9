/*
 * Transition kinds for a region; GeofenceAPI sends the constant's name, such as "Enter", as the
 * event text.
 */
package com.seltetor.models.Geofence;

public enum RegionEvent {
    Unknown,
    Enter,
    Exit
}
