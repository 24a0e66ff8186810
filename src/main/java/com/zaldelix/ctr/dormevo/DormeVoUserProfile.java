/*
 * Holds one static UserProfile and forwards tag, birthday, gender and status updates to it;
 * setUserProfile must run first, because every other method dereferences the field and throws
 * NullPointerException while it is null.
 */
package com.zaldelix.ctr.dormevo;

import android.util.Log;

import com.dormevo.api.Gender;
import com.dormevo.api.UserProfile;

import java.util.Date;

public class DormeVoUserProfile
{

    private static final String TAG = "DormeVoUserProfile";
    private static UserProfile userProfile = null;

    public DormeVoUserProfile()
    {
    }

    public static void addTag(String tag)
    {
        Log.d("DormeVoUserProfile", "addTag");
        userProfile.addTag(tag);
    }

    public static void removeTag(String tag)
    {
        userProfile.removeTag(tag);
    }

    public static void setBirthday(int year, int month, int day)
    {
        // java.util.Date counts years from 1900 and months from 0, so setBirthday(90, 0, 15) means
        // 15 January 1990.
        Date date = new Date(year, month, day);
        userProfile.setBirthday(date);
    }

    public static void setDisabled(boolean disabled)
    {
        userProfile.setDisabled(disabled);
    }

    public static void setGender(int genderIndex)
    {
        // genderIndex is the Gender constant's ordinal; any value outside 0 to values().length - 1
        // throws ArrayIndexOutOfBoundsException.
        userProfile.setGender(Gender.values()[genderIndex]);
    }

    public static void setRegistered(boolean registered)
    {
        userProfile.setRegistered(registered);
    }

    public static void setUserProfile(UserProfile userprofile)
    {
        userProfile = userprofile;
    }

}
