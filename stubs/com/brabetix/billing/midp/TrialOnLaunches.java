/*
 * Stand-in for the store SDK's launch-counted trial check, which no registry serves. It keeps
 * the trial in force: this MIDlet suite's launches are counted in a RecordStore, and once
 * MasUrl.MAS_EXPIRATION_LAUNCHES of them have been used the trial has expired. No key, setting
 * or date passes it.
 */
package com.brabetix.billing.midp;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches
{
    private static final String STORE = "mas_launches";

    /**
     * True once the launches are used up; the message then takes the MIDlet's display.
     */
    public static boolean expirationOnLaunches(MIDlet midlet)
    {
        if (launches() < MasUrl.MAS_EXPIRATION_LAUNCHES)
        {
            return false;
        }

        Alert alert = new Alert(null, MasUrl.DISPLAY_MESSAGE, null, AlertType.INFO);
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(midlet).setCurrent(alert);
        return true;
    }

    /**
     * Records this launch.
     */
    public static void setIsCheckedExpiration()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, true);

            if (store.getNumRecords() == 0)
            {
                store.addRecord(new byte[] {1}, 0, 1);
            }
            else
            {
                byte[] count = store.getRecord(1);
                count[0] = (byte)Math.min(count[0] + 1, 127);
                store.setRecord(1, count, 0, 1);
            }

            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static int launches()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            int count = store.getRecord(1)[0];
            store.closeRecordStore();
            return count;
        }
        catch (Exception e)
        {
            return 0;
        }
    }
}
