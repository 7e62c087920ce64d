/*
 * Runs posted Runnables on a single background thread that the first post call creates and later
 * calls reuse; each Runnable runs about 20 ms after it is posted, in posting order.
 */
package com.mellario.webapp.pool;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class WaThreadHandler extends HandlerThread
{
   static WaThreadHandler mThreadHandler = null;

   RunnableHandler runnableHandler;

   public static void post(Runnable r)
   {
      if(null == mThreadHandler)
      {
         mThreadHandler = new WaThreadHandler();
      }
      mThreadHandler.postRunnable(r);
   }

   private WaThreadHandler()
   {
      super("" + System.currentTimeMillis());
      start();
      runnableHandler = new RunnableHandler(getLooper());
   }

   protected void postRunnable(Runnable r)
   {
      runnableHandler.postDelayed(r, 20);
   }

   protected class RunnableHandler extends Handler
   {
      RunnableHandler(Looper looper)
      {
         super(looper);
      }

      /**
       * Posted Runnables run as message callbacks and never reach this method.
       */
      @Override
      public void handleMessage(Message msg)
      {
         super.handleMessage(msg);
      }
   }
}
