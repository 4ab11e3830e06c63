/*
 * Loads tone sequences into a static array of ten Sound slots and plays or stops them by index.
 * The constructor fills the array, so the static stopAll and playSound depend on a SoundManager
 * having been created first. Slot 5 is never filled. An exception while building a sound is
 * printed and leaves that slot and every later one null.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

/**
 * 游戏中声音的管理
 */
public final class SoundManager
{

    public static Sound[] sounds;

    public SoundManager()
    {
        initSounds();
    }

    public final void initSounds()
    {
        try
        {
            // Allocated before any Sound is built, so a failure part way keeps the sounds already
            // created.
            sounds = new Sound[10];
            sounds[0] = new Sound(hexToBytes("024A3A55D1A195B59404009B26658418A22C4996146106288B08312658418A22C4996146106288B08312658418A22C4996146106196106288912658418518418658418A22C4996146106288B08312658418A22C4996146106288B08312658418A22C4996146106146106192000"), Sound.FORMAT_TONE);
            sounds[1] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400052C4A0000"), Sound.FORMAT_TONE);
            sounds[2] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000B304E06604E066000"), Sound.FORMAT_TONE);
            sounds[3] = new Sound(hexToBytes("024A3A59B58DD1BDB994040015345605A05E06206606205E05A0560000"), Sound.FORMAT_TONE);
            sounds[4] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400111E46042083104918184000"), Sound.FORMAT_TONE);

            sounds[6] = new Sound(hexToBytes("024A3A59B58DD1BDB9940400171C4A05E06E0A25021049B828920000"), Sound.FORMAT_TONE);

            sounds[7] = new Sound(hexToBytes("024A3A59B58DD1BDB99404000F1C4604205A06A0A22D00"), Sound.FORMAT_TONE);

            sounds[8] = new Sound(hexToBytes("024A3A59B58DD1BDB994040011185605604A05E056056049A000"), Sound.FORMAT_TONE);

            sounds[9] = new Sound(hexToBytes("024A3A59B58DD1BDB994040023344604A04E05205605A05E06204604A04E05205605A05E062000"), Sound.FORMAT_TONE);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static final void stopAll()
    {
        // A null slot is skipped, and each stop has its own try, so one failing sound does not
        // keep the rest playing.
        for (int i = 0; i < sounds.length; i++)
        {
            try
            {
                if (sounds[i] == null)
                {
                    continue;
                }
                sounds[i].stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public static final void playSound(int index, int times)
    {
        try
        {
            // 播放声音
            sounds[index].play(times);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * 把大写十六进制字符串转成字节数组
     */
    private byte[] hexToBytes(String hex)
    {
        // Two characters make one byte, high digit first; an odd length makes charAt(i + 1) throw
        // on the last pair.
        byte bytes[] = new byte[hex.length() / 2];
        for (int i = 0; i < hex.length(); i += 2)
        {
            char c = hex.charAt(i + 1);
            int j;
            if (c >= '0' && c <= '9')
            {
                j = c - '0';
            }
            else
            {
                // Only 'A' to 'F' map to 10 to 15 here; a lowercase letter gives a value far
                // outside one digit and corrupts the byte.
                j = (c - 'A') + 10;
            }
            char c1 = hex.charAt(i);
            if (c1 >= '0' && c1 <= '9')
            {
                j += (c1 - '0') * 16;
            }
            else
            {
                j += ((c1 - 'A') + 10) * 16;
            }
            // For 1F the low digit is 15 and the high digit adds 16, giving 31; FF gives 255,
            // which the cast stores as -1.
            bytes[i / 2] = (byte) j;
        }
        return bytes;
    }
}
