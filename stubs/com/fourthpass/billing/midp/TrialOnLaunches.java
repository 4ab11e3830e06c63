/*
 * Stand-in for the trial SDK that TankMIDlet.startApp asks. It answers unpaid: it counts launches
 * in the RecordStore "trialLaunches" and reports the trial expired once ten launches are used up.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class TrialOnLaunches
{

    public static final int TRIAL_LAUNCHES = 10;

    private static boolean checked = false;

    /**
     * Counts this launch; true when it is past the trial's launches, and the game must not start.
     */
    public static boolean expirationOnLaunches(MIDlet midlet)
    {
        if (checked)
        {
            return false;
        }
        int launches = TRIAL_LAUNCHES + 1;
        try
        {
            RecordStore store = RecordStore.openRecordStore("trialLaunches", true);
            byte[] count = { 1 };
            if (store.getNumRecords() == 0)
            {
                store.addRecord(count, 0, 1);
            }
            else
            {
                count = store.getRecord(1);
                if (count[0] <= TRIAL_LAUNCHES)
                {
                    count[0]++;
                }
                store.setRecord(1, count, 0, 1);
            }
            store.closeRecordStore();
            launches = count[0];
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        if (launches > TRIAL_LAUNCHES)
        {
            Form form = new Form("试用已结束");
            form.append("试用次数已用完");
            Display.getDisplay(midlet).setCurrent(form);
            return true;
        }
        return false;
    }

    public static void setIsCheckedExpiration()
    {
        checked = true;
    }
}
