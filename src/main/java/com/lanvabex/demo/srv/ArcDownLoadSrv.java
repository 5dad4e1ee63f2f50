/*
 * Android service that, on its first start, finds the first arc in the model's list whose "offset"
 * id is not yet marked downloaded and fetches that arc's pictures on a background thread.
 * onStartCommand routes every start through onStart and asks to be restarted with START_STICKY.
 * The handler built in download marks the arc done in the model when the thread reports
 * completion. Bound clients reach this instance through ServiceBinder.
 */
package com.lanvabex.demo.srv;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.lanvabex.demo.ent.ArclistModel;
import com.lanvabex.demo.util.ImageDownloadThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArcDownLoadSrv extends Service {

	/**
	 * Built in onCreate, so onStart and download rely on onCreate having run first.
	 */
	private ArclistModel mArclistModel;
	private boolean mStarted;
	private final IBinder mIBinder = new ServiceBinder();
	@Override
	public IBinder onBind(Intent intent) {
		Log.d("ArcDownloadSrv","onBind");
		return mIBinder;
	}
	@Override
	public void onCreate() {
		Log.d("ArcDownloadSrv","onCreate");
		super.onCreate();
		mArclistModel = new ArclistModel(ArcDownLoadSrv.this);

	}
	@Override
	public void onDestroy() {
		Log.d("ArcDownloadSrv","onDestroy");
		// Finally invoked when the service is off
		super.onDestroy();
	}
	@Override
	// Started by Intent Object via startService(Intent) 
	public void onStart(Intent intent, int startId) {
		Log.d("ArcDownloadSrv","onStart");
 
		if(!mStarted){
			// Only the first start request of this instance does any work, also when the system
			// re-creates the sticky service with a later startId.
			mStarted = true;
			JSONArray arcList = mArclistModel.getArcList();
			// The scan goes in list order and stops after one download starts; an entry that fails
			// to parse is logged and skipped, so the scan moves on to the next index.
			for(int i=0;i<arcList.length();i++){
				try {
					JSONObject jsonObject = arcList.getJSONObject(i);
					int id = jsonObject.getInt("offset");
					if(!mArclistModel.isDownloaded(id)){
						download(jsonObject);
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		super.onStart(intent, startId);
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("ArcDownloadSrv", "Received start id " + startId + ": " + intent);
		onStart(intent,startId);
		return START_STICKY;
	}

	public void download(final JSONObject info){
		try {
			final int id = info.getInt("offset");
			
			JSONArray piclist = info.getJSONArray("piclist");
			// Holds one URL per piclist entry, in the same order; a missing "picurl" throws to the
			// catch below, so no thread is started.
			String[] imgUrls = new String[piclist.length()];
			for(int i=0;i<piclist.length();i++){
				JSONObject pic = piclist.getJSONObject(i);
				String picurl = pic.getString("picurl");
				imgUrls[i] = picurl; 
			}
			ImageDownloadThread task = new ImageDownloadThread(imgUrls,this,1000);
			// The no-argument Handler binds to the calling thread's looper; when download is
			// reached from onStart, that is the main thread, so handleMessage runs there.
			task.setHandler(new Handler(){

				@Override
				public void handleMessage(Message msg) {
					// 10001: download progress, 120012: download finished
					if(msg.what==10001){
						Log.d("progress",msg.arg1+","+msg.arg2+","+msg.obj);
					}
					else if(msg.what==120012){
						mArclistModel.setDownloaded(id,info);
					}
				}});
			task.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returned by onBind; getService hands bound clients this same service object.
	 */
	public class ServiceBinder extends Binder{
		public ArcDownLoadSrv getService(){
			return ArcDownLoadSrv.this;
		}
	}
}
