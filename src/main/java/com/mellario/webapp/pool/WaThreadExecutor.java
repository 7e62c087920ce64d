/*
 * Runs one HTTP request at a time on its own looper thread and reports the result to a caller's
 * handler. startInvoke stores the request in fields and wakes InvokeHandler, whose handleMessage
 * runs on this thread, calls invokePost or invokeDownload by action and sends message 4168 holding
 * the key and the WaHttpResult. mStrUrl is non-null from startInvoke until that reply is sent, and
 * that is what isIdle reports.
 */
package com.mellario.webapp.pool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.webapp.base.WaHttpClient;
import com.mellario.webapp.base.WaHttpResult;
import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.main.WaBinder;

import java.nio.charset.UnsupportedCharsetException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

public class WaThreadExecutor extends HandlerThread
{
   int mKey;
   Handler mHandler;
   WaJson mJson;
   int mAction;
   String mStrUrl;
   InvokeHandler mInvokeHandler;

   public static WaThreadExecutor newWaThreadExecutor()
   {
      return new WaThreadExecutor();
   }

   private WaThreadExecutor()
   {
      // start must come before getLooper, which returns the looper only once the thread is
      // running.
      super("" + System.currentTimeMillis());
      start();
      mStrUrl = null;
      mInvokeHandler = new InvokeHandler(getLooper());
   }

   /**
    * Call only while isIdle is true; a second call before the reply changes the fields the running
    * request reads.
    */
   public void startInvoke(int key, String strUrl, WaJson json, int action,
         Handler handler)
   {
      mAction = action;
      mStrUrl = strUrl;
      mJson = json;
      mHandler = handler;
      mKey = key;
      mInvokeHandler.sendEmptyMessage(0);
   }

   public boolean isIdle()
   {
      return (null == mStrUrl);
   }

   protected class InvokeHandler extends Handler
   {
      InvokeHandler(Looper looper)
      {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg)
      {
         // Any action other than 256 or 257 sends back a null result.
         WaHttpResult r = null;

         // 256: post request, 257: download
         if(256 == mAction)
         {
            r = invokePost();
         }
         else if(257 == mAction)
         {
            r = invokeDownload();
         }

         Message msgReturn = mHandler.obtainMessage(
               4168,
               new WaBinder.BinderData()
                     .setInt(mKey)
                     .setObject(r));
         mHandler.sendMessage(msgReturn);
         // Cleared only after the reply is queued, so the pool treats this executor as busy until
         // then.
         mStrUrl = null;
      }
   }

   /**
    * Posts mJson as a UTF-8 JSON body; only a 200 reply has its body read into the result as a
    * string, and other codes keep no content.
    */
   protected WaHttpResult invokePost()
   {
      String json = mJson.toJson();
      HttpPost request = new HttpPost(mStrUrl);
      try
      {
         request.setEntity(new StringEntity(json, "UTF-8"));
      }
      catch(UnsupportedCharsetException e)
      {
      }
      WaHttpClient client = WaHttpClient.newHttpClient();
      WaHttpResult r = WaHttpResult.newHttpResult();
      try
      {
         HttpResponse response;
         response = client.executeRequest(request);
         r.setCode(response.getStatusLine().getStatusCode());
         if(200 == r.getCode())
         {
            r.setContent(EntityUtils.toString(response.getEntity(), "UTF-8"));
         }
      }
      catch(Exception e1)
      {
         // Any exception, a network failure included, is reported as code 500.
         r.setCode(500);
      }
      return r;
   }

   protected WaHttpResult invokeDownload()
   {
      WaHttpResult r = WaHttpResult.newHttpResult();
      WaHttpClient hc = WaHttpClient.newHttpClient();

      try
      {
         HttpPost httpPost = new HttpPost(mStrUrl);
         HttpResponse response = hc.executeRequest(httpPost);
         r.setCode(response.getStatusLine().getStatusCode());
         if(200 == r.getCode())
         {
            // The entity is stored unread, so the receiver reads the downloaded body itself.
            r.setEntity(response.getEntity());
         }
      }
      catch(Exception e)
      {
         r.setCode(500);
      }

      return r;
   }
}
