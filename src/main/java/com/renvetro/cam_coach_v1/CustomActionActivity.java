/*
 * Base activity that puts a camera control view in the action bar and wires it to the bound
 * SelectorService. onCreate starts a cursor loader over ReplayVideoProvider that turns replay
 * editing on or off, then calls onInitGui, which subclasses extend. Each onResume registers a
 * receiver for the service's connect and status broadcasts and binds the service, and onPause
 * undoes both. Once the binder arrives, the actionServiceConnected hook runs. Taps in the view
 * reach onClickAction, which forwards recording and mode commands over the binder. The camera
 * setting, self-check time index and EULA agreement are kept in default shared preferences.
 */
package com.renvetro.cam_coach_v1;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import com.renvetro.cam_coach_v1.platform.data.DataBundle;
import com.renvetro.cam_coach_v1.platform.dialog.OkDialogFragment;

public abstract class CustomActionActivity extends Activity implements CustomActionView.OnClickAction{
	private final static boolean D = false;
    private final static String TAG = "CustomActionActivity";
    
    /**
     * Only the id column is queried, because the loader result is used only for its row count.
     */
    static final String[] PROJECTION_LOADER = {
        "_id",
    };
    
    /* inner class */
    private class ServiceConnectionImpl implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder boundService ) {
            // The binder arrives asynchronously after bindService, so actionServiceConnected is
            // the first point at which subclasses can query the service.
            serviceBinder = IBindSelectorService.Stub.asInterface(boundService);
            actionServiceConnected();
        }

        public void onServiceDisconnected(ComponentName className) {
            serviceBinder = null;
        }
    };
     
    private class BroadcastReceiverImpl extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards to an overridable hook so that subclasses can react to extra actions they
            // add to the intent filter.
            actionBroadcastReceived(context, intent);
        }
    };
    
    private class LoaderCallbacksImpl implements LoaderManager.LoaderCallbacks<Cursor> {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getApplicationContext(), ReplayVideoProvider.CONTENT_URI, PROJECTION_LOADER, null, null, null);
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // One or more rows in the replay provider enable replay editing; an empty result
            // disables it.
            if (0 < data.getCount()) {
                customView.setReplayEditEnabled(true);
            } else {
                customView.setReplayEditEnabled(false);
            }
        }
        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };
    
    /* variables */
    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderCallbacksImpl();
    private final ServiceConnection serviceConnection = new ServiceConnectionImpl();
    private final BroadcastReceiver receiver = new BroadcastReceiverImpl();
    /**
     * Null while unbound: before onServiceConnected and again after onPause. Callers below check
     * for null before they use it.
     */
    private IBindSelectorService serviceBinder = null;
    private CustomActionView customView = null;
    
    /**
     * OK stores the agreement and then notifies the subclass; cancel closes the activity.
     */
    private final OkDialogFragment.OnOkListener onEulaListener = new OkDialogFragment.OnOkListener() {
        @Override
        public void onOk() {
            CustomActionActivity.this.putEulaPreferences();
            CustomActionActivity.this.onEulaAgree();
        }
        @Override
        public void onCancel() {
            CustomActionActivity.this.finish();
        }
    };
    
    /* protected methods */
    protected void onEulaAgree() {
        // do nothing - sub-class override
    }
    
    /**
     * Subclasses may override this to add actions. A null return skips receiver registration in
     * onResume.
     */
    protected IntentFilter onCreateIntentFilter() {
        IntentFilter ret = new IntentFilter();
        ret.addAction(SelectorService.ACTION_CONNECT);
        ret.addAction(SelectorService.ACTION_STATUS);
        return ret;
    }
    
    /* onInitGui */
    protected void onInitGui() {
        /* for EULA dialog */
        EulaFragment dialog = (EulaFragment)getFragmentManager().findFragmentByTag(getString(R.string.str_fragment_eula));
        // A dialog still held by the fragment manager is handed the listener and the stored EULA
        // flag again, so its buttons keep working.
        if (dialog != null) {
            dialog.init(onEulaListener, getEulaFromPreferences());
        }
        /* set custom view to ActionBar */
        ActionBar ab = getActionBar();
        // Without an action bar, customView stays null, and the methods that check it then do
        // nothing.
        if (ab != null) {
            customView = new CustomActionView(getApplicationContext());
            customView.setOnClickActionListener(this);
            // The camera is shown as unused until the service reports a connection.
            customView.setCameraUnused(false);
            // Restores the last mode chosen in onClickAction.
            customView.setCameraSettingId(getCameraSettingFromPreferences());
            ab.setDisplayShowTitleEnabled(true);
            ab.setDisplayShowCustomEnabled(true);
            ab.setCustomView(customView, new ActionBar.LayoutParams(Gravity.RIGHT));
        }
    }
    
    /* actionBroadcastReceived */
    protected void actionBroadcastReceived(Context context, Intent intent) {
        String action = intent.getAction();
        DataBundle bundle;
        if (action == null) {
            // do nothing
        } else if (action.equals(SelectorService.ACTION_STATUS)) {
            bundle = intent.getParcelableExtra(getString(R.string.str_key_status));
            customView.setCameraStatus(bundle);
        } else if (action.equals(SelectorService.ACTION_CONNECT)) {
            // Only a disconnect is acted on: the view then shows the camera as unused.
            int message = intent.getIntExtra(SelectorService.KEY_MESSAGE, SelectorService.CONNECT_UNKNOWN);
            if (message == SelectorService.CONNECT_DISCONNECTED) {
                customView.setCameraUnused(false);
            }
        }
    }
    
    /* actionServiceConnected */
    protected void actionServiceConnected() {
        // Default reaction to binding is to refresh the camera status; subclasses may replace
        // this, as the compare player does.
        updateCustomViewStatus();
    }
    
    /* updateCustomViewMode */
    protected void updateCustomViewMode(boolean isSelfcheck, boolean isReplayList) {
        // A RemoteException leaves isConnected false, so a failed call shows the camera as unused.
        boolean isConnected = false;
        if ((serviceBinder != null) && (customView != null)) {
            try {
                isConnected = serviceBinder.isConnected();
            } catch (RemoteException e){ 
            }
            if (true == isConnected) {
                // The flags pass through unchanged, so a subclass decides which controls appear in
                // each mode.
                customView.setCameraUsed(isSelfcheck, isReplayList);
            } else {
                customView.setCameraUnused(isReplayList);
            }
        }
    }

    /* updateCustomViewStatus */
    protected void updateCustomViewStatus() {
        // The status is fetched only when the service reports a connection. When it is not
        // connected, the view is left as it was.
        boolean isConnected = false;
        DataBundle status = null;
        if ((serviceBinder != null) && (customView != null)) {
            try {
                isConnected = serviceBinder.isConnected();
                if (isConnected) {
                    status = serviceBinder.getCameraStatus();
                }
            } catch (RemoteException e){ 
            }
            if (true == isConnected) {
                customView.setCameraStatus(status);
            }
        }
    }
    
    protected void setCameraUsed(boolean isSelfcheck, boolean isReplayList) {
        customView.setCameraUsed(isSelfcheck, isReplayList);
    }
    
    /**
     * Returns null while unbound, so every caller must check it.
     */
    protected IBindSelectorService getBinder() {
        return serviceBinder;
    }
    protected CustomActionView getCustomActionView() {
        return customView;
    }
    
    protected void showEulaDialog() {
        EulaFragment dialog = (EulaFragment)getFragmentManager().findFragmentByTag(getString(R.string.str_fragment_eula));
        // Only creates a dialog when none is tagged, so repeated menu taps do not stack dialogs.
        if (dialog == null) {
            dialog = new EulaFragment();
            dialog.init(onEulaListener, getEulaFromPreferences());
            dialog.show(getFragmentManager(), getString(R.string.str_fragment_eula));
        }
    }
    
    protected int getCameraSettingFromPreferences() {
        // Falls back to CAMERA_SETTING_DEF when nothing has been stored.
        int ret = CustomActionView.CAMERA_SETTING_DEF;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ret = pref.getInt(getString(R.string.str_pref_camera_setting), ret);
        return ret;
    }
    
    protected void putCameraSettingToPreferences(int setting) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor e = pref.edit();
        if (e != null) {
            // commit writes synchronously on the calling thread.
            e.putInt(getString(R.string.str_pref_camera_setting), setting).commit();
        }
    }
    
    protected int getSelfcheckTimeIndexFromPreferences() {
        // Falls back to index 0 when nothing has been stored.
        int ret = 0;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ret = pref.getInt(getString(R.string.str_pref_selfcheck_time_index), ret);
        return ret;
    }
    
    protected void putSelfcheckTimeIndexToPreferences(int index) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor e = pref.edit();
        if (e != null) {
            e.putInt(getString(R.string.str_pref_selfcheck_time_index), index).commit();
        }
    }
    
    protected boolean getEulaFromPreferences() {
        // Reads false until putEulaPreferences has run.
        boolean ret = false;
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ret = pref.getBoolean(getString(R.string.str_pref_eula), ret);
        return ret;
    }
    
    protected void putEulaPreferences() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final SharedPreferences.Editor e = pref.edit();
        if (e != null) {
            // Only true is ever written here; the flag is set when the user agrees.
            e.putBoolean(getString(R.string.str_pref_eula), true).commit();
        }
    }

    /* private methods */
    private void setMyLoader(int id, LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
        Loader<Cursor> loader = getLoaderManager().getLoader(id);
        // The first call creates the loader. Later calls restart it, so the query runs again and
        // the previous data is dropped.
        if (loader == null) {
            getLoaderManager().initLoader(id, null, loaderCallbacks);
        } else {
            getLoaderManager().restartLoader(id, null, loaderCallbacks);
        }
    }
    
    /* Override methods */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader id comes from resources, and it is started before onInitGui builds the custom
        // view.
        setMyLoader(getResources().getInteger(R.integer.int_loader_custom_activity), loaderCallbacks);
        // Runs after super.onCreate so that subclasses can inflate layouts and find fragments.
        onInitGui();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = onCreateIntentFilter();
        if (filter != null) {
            try {
                // Registration happens on each resume and is matched by the unregister in onPause.
                // Failures are swallowed.
                registerReceiver(receiver, filter);
            } catch(Exception e) {
            }
        }
        try {
            Intent intent = new Intent(getApplicationContext(), SelectorService.class);
            // BIND_AUTO_CREATE starts the service if it is not running; the result arrives later
            // in onServiceConnected.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } catch(Exception e) {
        }
    }
    
    @Override
    public void onPause() {
        try {
            unbindService(serviceConnection);
            // onServiceDisconnected is not called on a normal unbind, so the binder is cleared
            // here by hand.
            serviceBinder = null;
        } catch(Exception e) {
        }
        try {
            // Unregistering a receiver that was never registered throws, and that exception is
            // swallowed here.
            unregisterReceiver(receiver);
        } catch(Exception e) {
        }
        super.onPause();
    }
    
    @Override
    public void onStop() {
        if (customView != null) {
            customView.setBackGround();
        }
        super.onStop();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean ret = true;
        switch (item.getItemId()) {
            /* Use ActionBar.DISPLAY_HOME_AS_UP */
            case android.R.id.home:
                // The Up arrow enabled by subclasses just closes this activity.
                finish();
                break;
            case R.id.main_menu_eula:
                showEulaDialog();
                break;
            default:
                // Unhandled items go to the framework, which reports them as not consumed.
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    /* CustomActionView.OnClickAction#onClickAction() */
    public void onClickAction(int id) {
        Intent intent = null;
        switch(id) {
            case CustomActionView.ACTION_START_REC:
                // Without a bound service the tap is ignored and the view is not told.
                if (getBinder() != null) {
                    try {
                        getBinder().startRecording();
                    } catch (RemoteException e) {
                    }
                }
                break;

            case CustomActionView.ACTION_STOP_REC:
                if (getBinder() != null) {
                    try {
                        getBinder().stopRecording();
                    } catch (RemoteException e) {
                    }
                }
                break;

            case CustomActionView.ACTION_SETTING_AVCHD:
                // The view and the stored setting change even when no service is bound; only the
                // mode command needs the binder.
                customView.setCameraSettingId(CustomActionView.CAMERA_SETTING_AVCHD);
                putCameraSettingToPreferences(CustomActionView.CAMERA_SETTING_AVCHD);
                if (getBinder() != null) {
                    try {
                        getBinder().changeModeMonitor();
                    } catch (RemoteException e) {
                    }
                }
                break;

            case CustomActionView.ACTION_SETTING_MP4:
                // Same order as the AVCHD case: view, then preferences, then the service's MP4
                // monitor mode.
                customView.setCameraSettingId(CustomActionView.CAMERA_SETTING_MP4);
                putCameraSettingToPreferences(CustomActionView.CAMERA_SETTING_MP4);
                if (getBinder() != null) {
                    try {
                        getBinder().changeModeMonitorMP4();
                    } catch (RemoteException e) {
                    }
                }
                break;

            case CustomActionView.ACTION_HELP:
                // Help opens as a separate activity on top of this one.
                intent = new Intent(getApplicationContext(), HelpActivity.class);
                startActivity(intent);
                break;
                
            default:
                break;
        }
    }
}
