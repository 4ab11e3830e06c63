/*
 * Stand-in for the phone's tone player (a device, not rebuilt here): it takes the tone data and
 * plays nothing.
 */
package com.nokia.mid.sound;

public class Sound
{

    public static final int FORMAT_TONE = 1;

    public Sound(byte[] data, int type)
    {
    }

    public void play(int loop)
    {
    }

    public void stop()
    {
    }
}
