/*
 * Base fragment that connects a screen to SelectorService. On resume it registers a receiver with
 * the filter a subclass supplies and binds to the service, and on pause it undoes both. Broadcasts
 * from the service are passed to actionBroadcastReceived. The binder can be had from getBinder
 * once actionServiceConnected has fired.
 */
package com.renvetro.cam_coach_v1;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public abstract class SelectorServiceFragment extends Fragment {

	private static final String TAG = "SelectorServiceFragment";
	private static final boolean D = false;

	/**
	 * One connection object and one receiver serve every resume/pause cycle, so each unbind and
	 * unregister matches the earlier bind and register.
	 */
	private final ServiceConnectionImpl serviceConnection;
	private final BroadcastReceiver receiver;
	/**
	 * Non-null only while the receiver is registered, so onPause unregisters only what onResume
	 * registered.
	 */
	private BroadcastReceiver registReceiver;
	private IBindSelectorService serviceBinder;
	private Context context;

	public SelectorServiceFragment(){
		serviceConnection = new ServiceConnectionImpl();
		receiver = new BroadcastReceiverImpl();
		registReceiver = null;
		serviceBinder = null;
		context = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application context is used for both registering and binding, so onPause undoes them
		// on the same context.
		context = getActivity().getApplicationContext();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Brodcast Receiver =========================================================
		IntentFilter filter;

		filter = onCreateIntentFilter();
		// A null filter means the subclass wants no broadcasts, and nothing is registered.
		if(filter != null){
			registReceiver = receiver;
			try {
				context.registerReceiver(registReceiver, filter);
			} catch (Exception e) {
			}
		}

		// Service =========================================================
		Intent service = new Intent(context, SelectorService.class);
		
		try {
			// BIND_AUTO_CREATE creates the service if needed. The binder arrives later in
			// onServiceConnected, so getBinder returns null until then.
			context.bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
		}
	}

	@Override
	public void onPause() {
		// Clears serviceBinder so calls after pause see null rather than an old binder; an error
		// from an invalid binding is ignored.
		try {
			context.unbindService(serviceConnection);
			
			serviceBinder = null;
		} catch (Exception e) {
			// invalid bind
		}

		if(registReceiver != null){
			try {
				context.unregisterReceiver(receiver);

				registReceiver = null;
			} catch (Exception e) {
				// invalid registerReceiver
			}
		}

		super.onPause();
	}

	/**
	 * サービスのインターフェースを提供する。
	 * @return サービスのインターフェース<br>
	 * インターフェースを使用することでカメラを制御することが可能。<br>
	 * 非同期処理になるものにアプリケーション内Actionsが提供されてるが、
	 * 戻り値が必要な場合はこのメソッドからサービスのインターフェースを取得して使用する。
	 * @see IBindSelectorService
	 */
	public IBindSelectorService getBinder() {
		return serviceBinder;
	}

	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * カメラ接続状態を取得する                                        
	* @return trueは接続中、falseは未接続              
		 */
	public boolean isConnected() {
		// False while no binder is held or when the remote call throws.
		boolean ret = false;
		try {
			if (serviceBinder != null) {
				ret = serviceBinder.isConnected();
			}
		} catch (RemoteException e) {
		}

		return ret;
	}

	/**
	 * 本クラス(SelectorServiceFragment)を継承して実装するクラスにて実装するメソッド。<br>
	 * このメソッドでブロードキャストレシーバーのインテントフィルターを設定することでブロードキャストを受信できる。<br>
	 * フィルターを本メソッドで返すことで、本クラスが本クラスにて生成したブロードキャストレシーバーを登録する。<br> 
	 * 登録処理を本クラスが担当するので通常はアクティビティ制御を行う {@link onResume()}、{@link onPause()}に定義する
	 * メソッドに登録処理を重複して実行しないように実装する。
	 * <br>
	 * @return 生成したインテントフィルター
	 */
	protected abstract IntentFilter onCreateIntentFilter();

	/**
	 * サービスとの接続時に発生するイベントメソッド
	 */
	protected void actionServiceConnected(){
	}

	 /**
	 * ActivityはSelectorService の各種状態変化を受け取るために、自身にBroadcastReceiverを実装すること。
	 * また要求する状態変化をIntentFilterにてフィルタリングすること。
	 * 必要な状態変化が発生したら、Activityは本メソッドにより処理を受け取る。
	 * 
	 * @param context - 固定
	 * @param intent - sendBroadcastされてきたインテント(SelectorServiceからの信号)
	 */
	protected void actionBroadcastReceived(Context context, Intent intent){
	}

	private class ServiceConnectionImpl implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// Converts the raw IBinder to the AIDL interface before the subclass hook runs, so
			// actionServiceConnected can already use getBinder.
			serviceBinder = IBindSelectorService.Stub.asInterface(iBinder);

			actionServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Called when the service connection is lost; serviceBinder stays null until the
			// system reconnects.
			serviceBinder = null;
		}
		
	}

	private class BroadcastReceiverImpl extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			actionBroadcastReceived(context, intent);

		}

	}

}
