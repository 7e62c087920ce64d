package com.mellario.webapp.pool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.mellario.webapp.base.WaJson;
import com.mellario.webapp.main.WaBinder;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Coordinates HTTP requests on one private handler thread. Apart from the clear in init,
 * mPendingHttp is read and written only on that thread, so it needs no lock.
 */
public class WaHttpRequest
{
   private static RequestHandler mHandler;
   private static LinkedHashMap<Integer, HttpData> mPendingHttp = new LinkedHashMap<Integer, HttpData>();

   /**
    * Must run before invoke or finish, because mHandler stays null until then. Calling it again
    * starts a new handler thread and a new set of executors.
    */
   public static void init()
   {
      mPendingHttp.clear();
      WaThreadPool.init();
      HandlerThread ht = new HandlerThread("" + System.currentTimeMillis());
      ht.start();
      mHandler = new RequestHandler(ht.getLooper());
   }

   public static void finish()
   {
      // drop all pending requests
      mHandler.sendEmptyMessage(4166);
   }

   /**
    * action selects the work: 256 posts the JSON and 257 downloads. An action of 0 is queued but
    * never dispatched, because 0 marks an entry that was already handed out.
    */
   public static void invoke(String strUrl, WaJson json, Handler handler, int action, int extra0)
   {
      HttpData data = new HttpData(strUrl, json, handler, action, extra0);
      Message msg = mHandler.obtainMessage(
            4167,
            new WaBinder.BinderData().setObject(data));
      mHandler.sendMessageDelayed(msg, 50);
   }

   protected static class RequestHandler extends Handler
   {
      RequestHandler(Looper looper)
      {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg)
      {
         if(4167 == msg.what)
         {
            // queue a new request and schedule dispatching
            WaBinder.BinderData data = (WaBinder.BinderData)msg.obj;
            HttpData httpdata = (HttpData)data.getObject();
            // A request whose key is still running waits until that one's result is handed back.
            HttpData running = mPendingHttp.get(httpdata.getKey());
            if(null != running && 0 == running.getAction())
            {
               sendMessageDelayed(Message.obtain(msg), 50);
               return;
            }
            // Requests with the same URL and JSON hashes share a key. A later one replaces the
            // earlier pending entry and keeps that entry's place in the insertion order.
            mPendingHttp.put(httpdata.getKey(), httpdata);
            // One dispatch pass already queued will see this entry too, so another is not added.
            if(!hasMessages(4169))
            {
               sendEmptyMessage(4169);
            }
         }
         else if(4166 == msg.what)
         {
            mPendingHttp.clear();
         }
         else if(4168 == msg.what)
         {
            // an executor finished: hand the result back to the caller's handler
            WaBinder.BinderData data = (WaBinder.BinderData)msg.obj;
            int key = data.getInt();
            // The entry is read before it is removed, so the caller's handler and extra0 are still
            // available.
            HttpData httpdata = mPendingHttp.get(key);
            // A request dropped by finish (4166) while it ran has no caller left.
            if(null != httpdata)
            {
               Handler handler = httpdata.getHandler();
               // The caller receives what 4165, with arg1 set to extra0 and obj set to the
               // WaHttpResult.
               Message msgReturn = handler.obtainMessage(
                     4165,
                     httpdata.getArg0(), 0,
                     data.getObject());
               handler.sendMessageDelayed(msgReturn, 20);
               mPendingHttp.remove(key);
            }
            // The executor that just finished can now take a request that is still waiting.
            if(!mPendingHttp.isEmpty())
            {
               sendEmptyMessage(4169);
            }
         }
         else if(4169 == msg.what)
         {
            // dispatch pending requests to idle executors
            Iterator<Integer> it = mPendingHttp.keySet().iterator();
            while(it.hasNext())
            {
               Integer key = it.next();
               final HttpData data = mPendingHttp.get(key);
               // An entry with action 0 is already running. It stays in the map until its result
               // arrives, so the key can still be resolved.
               if(0 != data.getAction())
               {
                  WaThreadExecutor te = WaThreadPool.getPoolThread();
                  if(null != te)
                  {
                     te.startInvoke(data.getKey(), data.getUrl(), data.getJson(),
                           data.getAction(), this);
                     data.setAction(0); // invoke
                  }
                  else
                  {
                     // No executor is idle, so dispatching stops here. The next completion (4168)
                     // starts another pass.
                     break;
                  }
               }
            }
         }
      }
   }

   protected static class HttpData
   {
      int mAction;
      int mArg0;
      WaJson mJson;
      Handler mHandler;
      String mStrUrl;

      HttpData(String strUrl, WaJson json, Handler handler, int action,
            int extra0)
      {
         mAction = action;
         mArg0 = extra0;
         mJson = json;
         mHandler = handler;
         mStrUrl = strUrl;
      }

      int getAction()
      {
         return mAction;
      }

      void setAction(int action)
      {
         mAction = action;
      }

      int getArg0()
      {
         return mArg0;
      }

      Handler getHandler()
      {
         return mHandler;
      }

      String getUrl()
      {
         return mStrUrl;
      }

      WaJson getJson()
      {
         return mJson;
      }

      int getKey()
      {
         // Sum of two hash codes, wrapping on int overflow; for example, 2147483647 + 1 gives
         // -2147483648.
         return (mJson.hashCode() + mStrUrl.hashCode());
      }
   }
}
