/*
 * Runs the app's own update flow as a lazily created singleton: it starts an update check on a
 * background thread, passes the result to a caller's Handler, and runs at most one APK download at
 * a time. apkUpdateCheck stores the check type and the Handler, then a new thread sends an
 * ApkUpdateRequestData with this manager as its listener. onCheckFinish turns the result into a
 * Handler message. apkDownload refuses to start while a download is starting or running, and the
 * downloader reports back through onDownloadFinish, which updates the shared downloadType. destroy
 * stops any download and drops the instance, so the next static call builds a fresh one.
 */
package com.mellario.webapp.update.apk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellario.webapp.utils.ApplicationUtils;

public class ApkUpdateManager implements ApkUpdateCheckListener {
	public static int DOWNLOADSTATE_NO = 1;			//没有要下载的内容
	public static int DOWNLOADSTATE_START = 2;		//开始下载
	public static int DOWNLOADSTATE_DOWNLOADING = 3;//正在下载中
	public static int DOWNLOADSTATE_SUCCESS = 4;	//下载成功
	public static int DOWNLOADSTATE_FAILE = 5;		//下载失败
	public static int DOWNLOADSTATE_STOP = 6;		//下载停止
	
	public static int CHECK_UPDATE_TYPE_MANUAL = 0;	//手工检测更新
	public static int CHECK_UPDATE_TYPE_AUTO = 1;	//自动检测更新
	
    /**
     * The single shared instance; createInstance and getInstance create it on first use, and
     * destroy clears it.
     */
    private static ApkUpdateManager mInstance = null;

    private Context mContext = null;
    private ApkUpdateDownload mApkDownload = null;
    private int type = 0;		//检测更新的类型
    private Handler mHandler = null;
    /**
     * Holds one of the DOWNLOADSTATE values; it moves from NO through START and DOWNLOADING to
     * SUCCESS or FAILE.
     */
    private int downloadType = DOWNLOADSTATE_NO;
    
    private ApkUpdateManager( Context context ) {
        mContext = context;
    }
    
    public static ApkUpdateManager createInstance( Context context ) {
        if ( mInstance == null ) {
            mInstance = new ApkUpdateManager( context );
        }
        return mInstance;
    }
    
    /**
     * Falls back to ApplicationUtils.context, so the static entry points work even if
     * createInstance was never called.
     */
    private static ApkUpdateManager getInstance() {
        if ( mInstance == null ) {
            mInstance = new ApkUpdateManager( ApplicationUtils.context );
        }
        return mInstance;
    }
    
    public static void destroy() {
        if ( mInstance != null ) {
            mInstance.destroyLocal();
            mInstance = null;
        }
    }
    
    private void destroyLocal() {
    	if(this.mApkDownload != null){
    		this.mApkDownload.stopDownload();
    		this.mApkDownload = null;
    	}
    }
    
    /**
     * apk检测更新
     * 
     */
    public static void apkUpdateCheck(int type,Handler handler){
    	ApkUpdateManager.getInstance().apkUpdateCheckLocal(type,handler);
    }
    
    /**
     * apk检测更新－取消
     * 
     */
    public static void apkUpdateCheckCancel(){
    	ApkUpdateManager.getInstance().apkUpdateCheckCancelLocal();
    }
    

    /**
     * apk下载
     * 
     */
    public static void apkDownload(ApkUpdateResultData data){
    	ApkUpdateManager.getInstance().apkDownloadLocal(data);
    }
    
    /**
     * 检测更新的类型
     */
    public static int getUpdateType(){
    	return ApkUpdateManager.getInstance().getUpdateTypeLocal();
    }
    
    /**
     * apk检测更新
     * 
     */
    private void apkUpdateCheckLocal(int type,Handler handler){
    	Log.d("YJP","ApkUpdateManager:apkUpdateCheckLocal:"+type);
    	// A type other than MANUAL or AUTO is ignored, and the previous type, initially 0, stays.
    	setUpdateTypeLocal(type);
    	mHandler = handler;
        // sendRequest blocks on an HTTP post, so it runs off the caller's thread, and
        // onCheckFinish is called on this worker thread.
        Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				ApkUpdateRequestData request = new ApkUpdateRequestData(getInstance());
				request.sendRequest();
			}
        });
        thread.start();
    }
    
    /**
     * apk检测更新－取消
     * 
     */
    private void apkUpdateCheckCancelLocal(){
    	// Only forgets the Handler; the running request still finishes, but onCheckFinish then
    	// finds no Handler and sends nothing.
    	mHandler = null;
    }
    

    /**
     * apk下载
     * 
     */
    private void apkDownloadLocal(ApkUpdateResultData data){
    	Log.d("YJP","ApkUpdateManager:apkDownloadLocal:start");
    	Log.d("YJP","ApkUpdateManager:apkDownloadLocal:downloadType:"+downloadType);
    	try {
        	// A second call while a download is starting or running returns at once; after
        	// SUCCESS, FAILE or NO, a new download may start.
        	if(downloadType == DOWNLOADSTATE_START || downloadType == DOWNLOADSTATE_DOWNLOADING){
    			return;
    		}
    		downloadType = DOWNLOADSTATE_START;
        	// The downloader is kept and reused for later downloads until destroy releases it.
        	if(this.mApkDownload == null){
        		this.mApkDownload = new ApkUpdateDownload(mContext, this );
        	}
        	downloadType = DOWNLOADSTATE_DOWNLOADING;
        	this.mApkDownload.startDownload(data);
        	
    	} catch (Exception e) {
    		Log.d("YJP","ApkUpdateManager:apkDownloadLocal:Exception:"+e.getMessage());
    		// Marking FAILE here lets a later apkDownload call try again.
    		downloadType = DOWNLOADSTATE_FAILE;
			e.printStackTrace();
			return;
		}
    }
    
    /**
     * 检测更新的类型
     */
    private int getUpdateTypeLocal(){
    	return this.type;
    }
    
    /**
     * 设置检测更新的类型
     */
    private void setUpdateTypeLocal(int type){
    	if(type == CHECK_UPDATE_TYPE_MANUAL || type == CHECK_UPDATE_TYPE_AUTO){
    		this.type = type;
    	}
    }
    
    @Override
    public void onDownloadFinish(boolean ok) {
    	if(ok){
    		downloadType = DOWNLOADSTATE_SUCCESS;
    	}else{
    		downloadType = DOWNLOADSTATE_FAILE;
    	}
        
    }
    
	@Override
	public void onCheckFinish(int result, ApkUpdateResultData data) {
		Log.d("YJP","ApkUpdateManager:onCheckFinish:"+result);
		// Read once: a cancel on the UI thread may clear the field meanwhile.
		Handler handler = mHandler;
		if(handler != null){
			// Receivers must match what 4119; arg1 is -1 for failure, 0 for no update data, or 1
			// with an ApkUpdateResultData in obj.
			Message msg = handler.obtainMessage(4119);
			msg.arg1 = result;
			msg.obj = data;
	        handler.sendMessage(msg);
			Log.d("YJP","ApkUpdateManager:onCheckFinish:sendMessage");
		}
	}

}
