/*
 * Reports whether the app runs as a system app and whether mock location is on, both by asking
 * RootHelper2017. At construction it reads purchase and trial state from Files and writes the
 * system-app flag back into Files. A private probe tests whether the secure mock-location setting
 * is writable by flipping it, reading it back and restoring it.
 */
package ru.obmeto.mocklocations;

import android.content.Context;
import android.provider.Settings;

import ru.obmeto.mocklocations.core2016.RootHelper2017;

public class AllowMockLocHelper
{
    private boolean isSystemApp = false;
    private boolean EnableAllFunction = true;
    private boolean isChangeMockLocation;
    private Context context;
    private RootHelper2017 mRootHelper;

    /**
     * Each construction stores the system-app status found by the root helper through Files.
     * EnableAllFunction is true when the purchase state equals 1 or a trial is active.
     */
    AllowMockLocHelper(Context context)
    {
        this.context = context;
        mRootHelper = new RootHelper2017(this.context);

        isSystemApp = mRootHelper.isSystemApp();
        isChangeMockLocation = false;
        Files mFiles = new Files(this.context);
        EnableAllFunction =
                (mFiles.getPurchaseState() == 1) || mFiles.isTrial();
        mFiles.setSystemApp(isSystemApp);
    }

    public boolean isSystemApp()
    {
        return isSystemApp;
    }


    //проверка, можно ли изменить разрешение на подмену позиции в настройках
    private boolean isChangeAllowMockLocation()
    {
        boolean result = false;
        int dInt = 0; // 0 - off 1 - on
        try
        {
            dInt = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION);
        }
        catch (android.provider.Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }
        // The probe writes the opposite of the current value, e.g. current 1 gives oInt 0. A
        // missing setting leaves dInt at 0, so 1 is tried.
        int oInt = (dInt == 1) ? 0 : 1;
        try
        {
            //пробуем установить разрешение на позицию
            android.provider.Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, oInt);
            int value = android.provider.Settings.Secure.getInt(context.getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION);
            // Only a read-back equal to the written value counts as writable, and only then is the
            // original value put back; any exception from the write or read makes the result
            // false.
            if (value == oInt)
            {
                //получилось установить позицию по этому восстановим данное разрешение назад
                Settings.Secure.putInt(context.getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION, dInt);
                //ну и сообщим на уровень выше, что позиция возможна, а значит у нас есть нормальное разрешение
                result = true;
            }
        }
        catch (Exception localException)
        {
            result = false;
        }
        return result;
    }

    public boolean isOnMockLocation()
    {
        return mRootHelper.isOnMockLocation();
    }

    public void restoreMockLocation()
    {
    }

    public void setOnMockLocation()
    {
    }
}
