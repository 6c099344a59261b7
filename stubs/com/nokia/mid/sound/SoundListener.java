/*
 * Stand-in for the phone's own Nokia sound API, which no registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
