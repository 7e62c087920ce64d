/*
 * Holds three WaThreadExecutor threads made by init and hands out the first idle one in list
 * order, or null when all three are busy.
 */
package com.mellario.webapp.pool;

import java.util.ArrayList;
import java.util.Iterator;

public class WaThreadPool
{
   private static ArrayList<WaThreadExecutor> mThreadList = new ArrayList<WaThreadExecutor>();

   public static void init()
   {
      mThreadList.clear();
      for(int i = 0; i < 3 ; ++i)
      {
         mThreadList.add(WaThreadExecutor.newWaThreadExecutor());
      }
   }

   public static WaThreadExecutor getPoolThread()
   {
      WaThreadExecutor tr = null;
      Iterator<WaThreadExecutor> it = mThreadList.iterator();
      while(it.hasNext())
      {
         tr = it.next();
         if(tr.isIdle())
         {
            break;
         }
         // Reset so that a busy last entry is not returned.
         tr = null;
      }

      return tr;
   }
}
