/*
 * Keeps one session id with a validity window and fetches a new one synchronously when it is
 * missing or expired. getSessionId goes through the lazily created singleton, takes the lock and,
 * if the cache is stale, sends a SessionIdRequest with this object as listener. sendRequest parses
 * the reply before it returns, so updateSIdAndValidTime has already run on the same thread when
 * the id is read back. resetSessionId only clears the id, which makes the next getSessionId
 * request a new one.
 */
package com.mellario.webapp.sessionid;

import android.content.Context;

import com.mellario.webapp.utils.ApplicationUtils;

import java.util.concurrent.locks.ReentrantLock;

public class SessionIdManager implements UpdateSessionIdListener{

    private static SessionIdManager mInstance = null;
    private Context mContext = null;

    private String mSessionId = null;
    /**
     * Bounds of the validity window in milliseconds; both stay -1 until the first successful
     * update, so the cache is treated as stale.
     */
    private long mEffectTimeStart = -1;
    private long mEffectTimeEnd = -1;
    private final ReentrantLock lock = new ReentrantLock();

    private SessionIdManager(Context context){
        mContext = context;
    }

    public static void destroy(){
        if(mInstance != null ){
            mInstance = null;
        }
    }

    public void destroyLocal(){
    }

    public static synchronized SessionIdManager getInstance(){
        if(null == mInstance){
            mInstance = new SessionIdManager(ApplicationUtils.context);
        }
        return mInstance;
    }

    public static String getSessionId() {
        return getInstance().getSessionIdLocal();
    }

    /**
     * 供需要时调用，强制重新发请求会话id
     */
    public static void resetSessionId() {
        SessionIdManager.getInstance().destroySessionId();
    }

    private String getSessionIdLocal() {

        String sessionId = null;
        lock.lock();
        try{
            long currenttime = System.currentTimeMillis();
            // Both comparisons are strict: with start t-1 and an expiry of 300 seconds, the id is
            // served while t-1 < now < t-1+300000.
            if(null != mSessionId && currenttime > mEffectTimeStart && currenttime < mEffectTimeEnd){
                sessionId = mSessionId;
            }else{
               // The id is cleared before the request is sent, so a failed or rejected request
               // leaves it null and this call returns null.
               mSessionId = null;
                // 请求会话id
                SessionIdRequest request = new SessionIdRequest(mContext, this);
                request.sendRequest();
                // The listener callback has already run inside sendRequest, so this reads the new
                // id, or null if the reply was not accepted.
                sessionId = mSessionId;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            lock.unlock();
        }
        return sessionId;
    }

    @Override
    public void destroySessionId() {
        mSessionId = null;
    }

    @Override
    public void updateSIdAndValidTime(String sid, int time) {
        mSessionId = sid;
        // Subtracting 1 lets a read in the same millisecond pass the strict "currenttime >
        // mEffectTimeStart" check; e.g. time 600 gives an end of start + 600000.
        mEffectTimeStart = System.currentTimeMillis() - 1;
        mEffectTimeEnd = mEffectTimeStart + time*1000L;
    }

}
