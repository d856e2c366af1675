/*
 * Presents Java entry points for social login, sharing, friend lists, permissions and Activity
 * lifecycle hooks, but every method body here is empty, so no call changes state or reaches the
 * network. The query methods give fixed answers: false for authentication, sharing and permission
 * checks, and an empty string for the token. The native declarations are the way into native code
 * for login, share, friends, user detail, invite and permission results.
 */
package com.galvarex;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

public class SIFFacebook
{
    public SIFFacebook(Activity activity, Bundle savedInstanceState)
    {
    }

    public void SendPlayAppRequest(Bundle bundle)
    {
    }

    public void PostToFeed(Bundle bundle)
    {
    }

    public void PublishAchievement(String achievement_id)
    {
    }

    public void PublishScore(long score)
    {
    }

    public void PublishStory(String story_name, Bundle props)
    {
    }

    public void PostCustomStoryToFeed(Bundle bundle)
    {
    }

    public void PostStoryToFeed(Bundle bundle)
    {
    }

    /**
     * The answer is fixed at false and does not depend on any session state.
     */
    public boolean CanShareStory()
    {
        return false;
    }

    public void GetFriendsList()
    {
    }

    public void GetUserDetail()
    {
    }

    public void PublishCustomStory(String type, Bundle bundle)
    {
    }

    public void Logout()
    {
    }

    /**
     * The flag is not read, and IsAuthenticated keeps returning false after this call.
     */
    public void Authenticate(boolean mSessionOpenIfTokenExists)
    {
    }

    public boolean IsAuthenticated()
    {
        return false;
    }
    
    /**
     * Returns an empty string rather than null, so a caller can compare or concatenate the result
     * without a null check.
     */
    public String GetAuthenticationToken()
    {
        return "";
    }
    
    public boolean HasPublishPermissions()
    {
        return false;
    }
    
    public boolean HasUserFriendsPermission()
    {
        return false;
    }

    public void AddPublishPermissions()
    {
    }
    
    public void AddUserFriendsPermission()
    {
    }

    public void ValidateAuthentication()
    {
    }
    
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
    }
    
    public void onResume()
    {
    }
    
    public void onPause()
    {
    }
    
    public void onSaveInstanceState(Bundle outState)
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    /**
     * Empty, so results delivered here are dropped whatever the requestCode.
     */
    public void onActivityResult(final int requestCode, int resultCode, Intent data)
    {
    }
    
    public native void nativeOnFacebookLogIn(boolean success);
    public native void nativeOnFacebookShareComplete(boolean success);
    public native void nativeOnFacebookFriendsListRecieved(String ids[], String names[]);
    public native void nativeOnFacebookUserDetailRecieved(String id, String name);
    public native void nativeOnFacebookInviteComplete(int friends_count);
    public native void nativeOnFacebookPermissionsGranted(boolean success);
    
    /**
     * doInBackground reports false without doing any work, and onPostExecute ignores the value it
     * receives.
     */
    private class ValidateAuthenticationTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... nothing)
        {
            return false;
        }

        @Override
        protected void onPostExecute(Boolean auth_succeeded)
        {
        }
    }
}
