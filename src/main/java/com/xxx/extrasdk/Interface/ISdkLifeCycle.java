/*
 * Declares the Activity lifecycle, result, intent, state and key callbacks an SDK component
 * implements; onCreate is the only one given the Activity, so an implementer must keep that
 * reference for the later callbacks to use.
 */
package com.xxx.extrasdk.Interface;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

public interface ISdkLifeCycle {
    public void onCreate(Activity mainActivity);
    public void onStart();
    public void onRestart();
    public void onPause();
    public void onResume();
    public void onStop();
    public void onDestroy();
    public void onActivityResult(int requestCode, int resultCode, Intent data);
    public void onNewIntent(Intent intent);
    public void onConfigurationChanged(Configuration configuration);
    public void onSaveInstanceState(Bundle bundle);
    public void onRestoreInstanceState(Bundle bundle);
    public void onBackPressed();
    public void onKeyDown(int keyCode, KeyEvent keyEvent);
}
