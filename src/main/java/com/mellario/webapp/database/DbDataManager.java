/*
 * Keeps server JSON for the app's columns, each column's widgets, and each widget's item pages in
 * memory maps, and for top-level columns also writes it through DbManager. The static methods
 * forward to one lazily built instance. Each read returns the cached string if there is one;
 * otherwise, for a top column, it rebuilds the JSON from DbManager rows and caches it. Each write
 * parses the server JSON and stores columns, then widgets, then items inside
 * startTransaction/endTransaction, then asks DbManager to delete older rows. Whether a column
 * counts as top is answered by DbManager, which receives the top-level ids from parseColumnsArray.
 */
package com.mellario.webapp.database;

import android.content.Context;
import android.util.Log;

import com.mellario.webapp.preference.PreferencesManager;
import com.mellario.webapp.utils.ApplicationUtils;
import com.mellario.webapp.utils.IOUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**流程
 * 1、进入App获取数据并存储：
 * A、获取返回结果：getAppData(); 
 * B、解析存储到本地：setAppData(result); 
 * 2、进入默认栏目获取数据并存储：
 * A、获取返回结果：getColumnData(columnId, version); 
 * B、解析存储到本地：setColumnData(columnId, result);
 * 3、进入widget列表获取数据并存储：
 * A、获取返回结果：getWidgetData(columnId, widgetId, page, rows, version); 
 * B、解析存储到本地：setWidgetData(columnId, widgetId, page, response);
 */

public class DbDataManager {
	//当前类的实例
	static DbDataManager mInstance = null;
	/**
	 * Only passed on to DbManager in the constructor.
	 */
	Context mContext = null;
	//获取app数据的返回结果
	String mAppChildList = null;
	//数据库
	DbManager mDbManager = null;
	//获取column得数据返回结果的合集， key: columnId
	HashMap<String,String> mColumnChildList = null;
	//获取widget得数据返回结果的合集， key: widgetid_page
	HashMap<String,String> mWidgetChildList = null;
	//栏目列表
	ArrayList<ColumnData> mColumnList = null;
	//获取column(无列表形式)数据之后缓存的额外数据，key:columnid
	HashMap<String,String> mExtraDataList =null;
	//栏目最后更新时间
	HashMap<String,Long> mColumnUpdateTimeList = null;
	

	/**
	 * 私有化，和单利模式一起使用
	 */
	private DbDataManager(Context context){
		mContext = context;
		// Each instance owns one DbManager, and destory releases it, so a rebuilt instance opens a
		// fresh one.
		mDbManager = new DbManager(mContext);
		mColumnChildList = new HashMap<String,String>();
		mWidgetChildList = new HashMap<String,String>();
		mColumnList = new ArrayList<ColumnData>();
		mColumnUpdateTimeList = new HashMap<String,Long> ();
		mExtraDataList = new HashMap<String,String> ();
	}
	/**
	 * 单利模式获取一个实例
	 * @return
	 */
	public static DbDataManager getInstance(){
		if(mInstance == null){
			// Built lazily from ApplicationUtils.context as it is at the first call; after destory
			// the next call builds a new instance with a new DbManager.
			mInstance = new DbDataManager(ApplicationUtils.context);
		}
		return mInstance;
	}
	/**
	 * 清空缓存数据
	 */
	public static void clearCacheData(){
		// Only the memory maps are emptied and the database rows stay, so the next getAppData or
		// getColumns reloads them through getAppDataLocal.
		getInstance().clearCacheDataLocal();
	}
	
	/**
	 * 销毁
	 */
	public void destory(){
		// The static reference is dropped after DbManager is released, so all cached maps go with
		// this instance.
		mDbManager.destory();
		mInstance = null;
	}
	
	/**
	 * 1、获取初始化接口的内容（首次使用与数据解析工作）
	 * @return
	 */
	public static String getAppData(){
		return getInstance().getAppDataLocal();
	}
	
	/**
	 * 2、获取默认栏目数据
	 * @param columnId 
	 * @param version 
	 */
	public static String getColumnData(int columnId, long version){
		return getInstance().getColumnDataLocal(columnId, version);
	}
	
	/**
	 * 3、获取Widget宫格的数据
	 * @param columnId
	 * @param widgetId
	 * @param page
	 * @param rows 
	 * @param version 
	 */
	public static String getWidgetData(int columnId, int widgetId, int page, int rows, long version){
		return getInstance().getWidgetDataLocal(columnId, widgetId, page, rows, version);
	}
	
	/**
	 * 获取所有栏目
	 * @return
	 */
	public static ArrayList<ColumnData> getColumns(){
		return getInstance().getColumnsLocal();
	}
	
	
	/**
	 * 3、存储从服务器中获取得到的库的内容
	 * @param data
	 */
	public static void setAppData(String data){
		getInstance().setAppDataLocal(data);
		
	}
	/**
	 * 4、存储从服务器中获取的默认栏目数据到缓存。
	 * @param columnId
	 * @param result
	 */
	public static void setColumnData(int columnId, String result){
		getInstance().setColumnDataLocal(columnId, result);
	}
	
	/**
	 * 5、存储从服务器中获取到指定 栏目、指定widget、指定页数的数据。
	 * @param columnId
	 * @param widgetId
	 * @param page
	 * @param result
	 */
	public static void setWidgetData(int columnId, int widgetId,
			int page, String result){
		getInstance().setWidgetDataLocal(columnId, widgetId, page, result);
	}
	
	/**
	 * 获取栏目集合
	 * @return
	 */
	private ArrayList<ColumnData> getColumnsLocal(){
		// The list is refilled only through getAppDataLocal, and that returns early when
		// mAppChildList is already set; after setAppData with an empty "rows" array, this
		// therefore stays empty.
		if(mColumnList ==null || mColumnList.isEmpty() || mColumnList.size()<=0){
			Log.d("webappmm","DbDataManager:getColumnsLocal:empty");
			getAppDataLocal();
		}
		Log.d("webappmm","DbDataManager:getColumnsLocal:end:"+mColumnList);
		return mColumnList;
	}
	
	/**
	 * 获取栏目集合
	 * mColumnList：栏目集合
	 * 更新栏目集合
	 * @param rows
	 */
	private void getColumnsFromRows(JSONArray rows){
		// Keys are read in a fixed order, and a missing key throws and leaves it and every later
		// key at its default, while the column is still added. For example, a row without
		// "umengEventId" keeps umengEventId and url as "" and type as 1.
		int len = rows.length();
		ArrayList<ColumnData> columns = new ArrayList<ColumnData>();
		for(int i=0;i<len;i++){
			int id=-1;
			int widgetId=-1;
			long version=-1;
			String title="";
			String pageTitle="";
			String description="";
			String titleImg="";
			String contentImg="";
			String url = "";
			long updateTime= -1;
			int type=1;
			String umengEventId ="";
			try {
				JSONObject columnObj = rows.getJSONObject(i);
				id = columnObj.getInt("id");
				widgetId = columnObj.getInt("widgetId");
				version = columnObj.getLong("version");
				title = columnObj.getString("title");
				pageTitle = columnObj.getString("pageTitle");
				description = columnObj.getString("description");
				titleImg = columnObj.getString("titleImg");
				contentImg = columnObj.getString("contentImg");
				updateTime = columnObj.getLong("updateTime");
				umengEventId = columnObj.getString("umengEventId");
				url = columnObj.getString("url");
				type = columnObj.getInt("type");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ColumnData column = new ColumnData(id, version, widgetId, 
					title, pageTitle, description, titleImg, contentImg, updateTime, url, type, umengEventId);
			columns.add(column);
		}
		// The whole list is replaced, never merged.
		mColumnList = columns;
	}
	/**
	 * Builds {"version": stored app version, "rows": database rows}, and mColumnList is refreshed
	 * from the same rows first.
	 */
	private String getAppDataLocal() {
		String result = mAppChildList;
		if(result ==null){
			JSONArray rows = mDbManager.getAppDataFromDb();
			getColumnsFromRows(rows);
			try {
				JSONObject obj = new JSONObject();
				obj.put("version", PreferencesManager.getAppVersion());
				obj.put("rows", rows);
				result = obj.toString();
				// The cache is set only when building the JSON succeeds, so a failure returns null
				// and the next call retries the database.
				mAppChildList = result;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		
		}
		return result;
	}
	private void clearCacheDataLocal() {
		mAppChildList = null;
		mColumnChildList.clear();
		mWidgetChildList.clear();
		mColumnList.clear();
		mExtraDataList.clear();
		mColumnUpdateTimeList.clear();
	}
	
	/**
	 * The cache is keyed by the column id as a string. For a non-top column that was never set,
	 * result stays null.
	 */
	private String getColumnDataLocal(int columnId, long version) {
		JSONObject resultObj = new JSONObject();
		String result = mColumnChildList.get(columnId+"");
		if(result ==null){
			boolean isTop = isTopColumn(columnId);
			if(isTop){
				JSONArray rows = mDbManager.getColumnDataFromDb(columnId);
				Log.d("YJP","DbDataManager:getColumnDataLocal:getColumnDataFromDb:"+rows);
				try {
					JSONObject obj = new JSONObject();
					// The version is the caller's argument, not a value read from the database.
					obj.put("version", version);
					obj.put("rows", rows);
					result = obj.toString();
					//返回的数据加入到ColumnChildList之中
					mColumnChildList.put(columnId+"", result);
					Log.d("YJP","DbDataManager:getColumnDataLocal:result2:"+result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		try {
			// data is stored as a string, so the caller gets nested JSON text such as
			// {"data":"{\"version\":3,\"rows\":[]}"}. With a null result, org.json's put removes
			// the key, giving {} or only "extra".
			resultObj.put("data", result);
			//扩展也要添加进去
			String extra = mExtraDataList.get(columnId+"");
			// Extra data is added only when it is non-empty.
			if(extra!=null && !"".equals(extra)){
				resultObj.put("extra", extra);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultObj.toString();
	}

	private String getWidgetDataLocal(int columnId, int widgetId, int page, int rows, long version ) {
		// The key omits columnId, so the same widget id and page share one entry across columns;
		// for example, widget 5 page 2 is "5_2".
		String id = widgetId+"_"+page;
		String result = mWidgetChildList.get(id);
		if(result ==null){
			boolean isTop = isTopColumn(columnId);
			if(isTop){
				// rows is the page size passed to the database query, while rowsData holds the
				// rows that come back.
				JSONArray rowsData = mDbManager.getWidgetDataFromDb(columnId, widgetId, page, rows);
				try {
					JSONObject obj = new JSONObject();
					obj.put("version", version);
					obj.put("page", page);
					obj.put("rows", rowsData);
					result = obj.toString();
					mWidgetChildList.put(widgetId+"_"+page, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				}
		}
		
		// Returns null for an uncached page of a non-top column.
		return result;
	}
	
	/**
	 * 4、存储从服务器中获取得到的库的内容
	 * @param data
	 */
	private void setAppDataLocal(String data) {
		Log.d("webappmm","DbDataManager:setAppDataLocal:"+data);
		if(data != null && data.length()>0){
			try {
				JSONObject obj = new JSONObject(data);
				// The version is saved before "rows" is read, so a payload without "rows" still
				// updates the stored app version.
				long version = obj.getLong("version");
				PreferencesManager.setAppVersion(version);
				JSONArray rows = obj.getJSONArray("rows");
				// All columns, their widgets and their items are written in this single
				// transaction.
				mDbManager.startTransaction();//使用事务
				JSONArray rowsinfos = parseColumnsArray(rows);
				mDbManager.endTransaction();
				// rowsinfos is the same array after parsing, now carrying style_local and
				// style_name on each widget.
				obj.put("rows", rowsinfos);
				mAppChildList = obj.toString();
				//删除过时的数据
				mDbManager.deleteOldAppData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 5、存储从服务器中获取得到的默认栏目的内容
	 * 
	 * @param columnId
	 * @param data
	 */
	private void setColumnDataLocal(int columnId, String data) {
		// Null or empty data is ignored, and no timestamp is recorded for it.
		if(data != null && data.length()>0){
			// This time is read back below as the cut-off passed to deleteOldColumnData.
			long updateTime = new Date().getTime();
			mColumnUpdateTimeList.put(columnId+"", updateTime);
			try {
				JSONObject obj = new JSONObject(data);
				boolean isTop = isTopColumn(columnId);
				if(isTop){
					//顶层强制更新栏目版本号
					long version = obj.getLong("version");
					mDbManager.updateColumnVersionById(columnId, version);
				}
				JSONArray rows = obj.getJSONArray("rows");
				mDbManager.startTransaction();//使用事务
				// The widgets, and for top columns their items, are written inside this
				// transaction.
				JSONArray rowsinfos = parseWidgetsArray(columnId, rows);
				mDbManager.endTransaction();
				obj.put("rows", rowsinfos);
				mColumnChildList.put(columnId+"", obj.toString());
				//删除此栏目不是本次更新时间的数据
				if(isTopColumn(columnId)){
					// Uses the time stored at the start of this call.
					mDbManager.deleteOldColumnData(columnId,mColumnUpdateTimeList.get(columnId+""));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}
	/**
	 * 6、存储从服务器中获取得到的二层widget的内容
	 * @param columnId
	 * @param widgetId
	 * @param page
	 * @param data
	 */
	private void setWidgetDataLocal(int columnId, int widgetId, int page, String data) {
		String id = widgetId+"_"+page;
		// The raw response is cached before parsing, so getWidgetData returns it even if the JSON
		// below fails to parse.
		mWidgetChildList.put(id, data);
		try {
			JSONObject obj = new JSONObject(data);
			long version = obj.getLong("version");
			// Next, the column's cached copy is patched so that a later getColumnData shows these
			// rows without a reload.
			JSONArray rows = obj.getJSONArray("rows");
			//更新columnChildlist数据的内容
			updataColumnChildList(columnId,widgetId,version,rows);
			//更新数据库的数据内容
			boolean isTop = isTopColumn(columnId);
			// Database writes happen only for top columns; for other columns the data lives in
			// memory only.
			if(isTop){
				//强制修改数据库之中的版本号
				mDbManager.updateWidgetVersionById(columnId,widgetId,version);
				//添加items数据
				mDbManager.startTransaction();//使用事务
				// Each item is saved with its own "widgetId" field, not the widgetId argument.
				parseItemsArray(columnId, rows);
				mDbManager.endTransaction();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 更新栏目缓存中对应widget的版本号与数据
	 * @param columnId
	 * @param widgetId
	 * @param version
	 * @param rows
	 */
	private void updataColumnChildList(int columnId, int widgetId, long version,
			JSONArray rows) {
		try {
			// A cached column can hold its widgets under "rows" (set by setColumnDataLocal) or
			// "widgets" (the whole column object set by parseColumnsArray).
			String data = mColumnChildList.get(columnId+"");
			if(data!=null && data.length()>0){
				try {
					Log.d("YJP", "DbDataManager:updataColumnChildList:data:"
							+ data);
					JSONObject obj;
					obj = new JSONObject(data);
					String rowsString;
					try {
						// getString returns the array as JSON text, and that text is parsed again
						// on the line that builds rowsArray.
						rowsString = obj.getString("rows");
					} catch (Exception e) {
						rowsString = obj.getString("widgets");
					}
					JSONArray rowsArray = new JSONArray(rowsString);
					int len = rowsArray.length();
					for(int i = 0; i < len; i++){
						JSONObject widgetObj = rowsArray.getJSONObject(i);
						int id = widgetObj.getInt("id");
						// Only the first widget whose id matches is changed.
						if(id == widgetId){
							//修改数据
							widgetObj.put("version", version);
							widgetObj.put("rows", rows);
							rowsArray.put(i, widgetObj);
							break;
						}
					}
					// The result is always written back under "rows", so a column cached with
					// "widgets" keeps the old "widgets" as well, and later calls read "rows"
					// first.
					obj.put("rows", rowsArray);
					String result = obj.toString();
					mColumnChildList.put(columnId+"", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 解析栏目服务器返回的数据并本地化
	 * @param columns
	 * @return
	 */
	private JSONArray parseColumnsArray(JSONArray columns){
		Log.d("YJP", "DbDataManager:parseColumnsArray:columns:"+columns);
		//解析、存储、改变源
		JSONArray rowsinfos = columns;
			// Null input returns null and leaves mColumnList as it was.
			if(rowsinfos == null){
				Log.d("YJP", "DbDataManager:parseColumnsArray:columns==null");
				rowsinfos = null;
			}else{
				// One timestamp is shared by every column in this batch and is also stored per id
				// in mColumnUpdateTimeList.
				long updateTime = new Date().getTime();
				ArrayList<ColumnData> list = new ArrayList<ColumnData>();
				int len = rowsinfos.length();
				// setTopColumn runs on every pass with the ids filled in so far, and the slots not
				// yet reached stay 0; for three columns, the first call passes [id0,0,0]. The
				// current column is therefore registered before parseWidgetsArray asks isTopColumn
				// about it.
				int[] topcolumns =new int[len]; 
				for(int i=0;i<len;i++){
					JSONObject columnObj = null;
					int id = -1;
					int widgetId = -1;
					long version = -1;
					String title="";
					String pageTitle="";
					String description="";
					String titleImg="";
					String contentImg="";
					JSONArray rows=null;
					int type=1;
					String url = "";
					String umengEventId ="";
					try {
						columnObj = rowsinfos.getJSONObject(i);
						id = columnObj.getInt("id");
						widgetId = columnObj.getInt("widgetId");
						version = columnObj.getLong("version");
						title = columnObj.getString("title");
						pageTitle = columnObj.getString("pageTitle");
						description = columnObj.getString("description");
						titleImg = columnObj.getString("titleImg");
						contentImg = columnObj.getString("contentImg");
						rows = columnObj.getJSONArray("widgets");
						umengEventId = columnObj.getString("umengEventId");
						url = columnObj.getString("url");
						// optInt keeps type at 1 when the key is absent, without throwing. Because
						// "widgets" is read earlier, a column without widgets also skips
						// umengEventId, url and type.
						type = columnObj.optInt("type", type);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//统计顶层的id
					topcolumns[i] = id;
					mDbManager.setTopColumn(topcolumns);
					//解析好了之后返回给列表的数据
					ColumnData column = new ColumnData(id, version, widgetId, 
							title, pageTitle, description, titleImg, contentImg, updateTime, url, type, umengEventId);
					// The ColumnData list is built alongside the database rows; the loop index i
					// is stored as the column's order.
					list.add(column);
					//保存刷新数据时间，刷新数据完成删除旧数据之用
					mColumnUpdateTimeList.put(id+"", updateTime);
					
					//保存栏目数据到数据库
					mDbManager.setItemById(id, 0, widgetId, version, 1, type, title, pageTitle,
							description, titleImg, contentImg,url,i, updateTime, umengEventId);
					//解析并存储二层的widget列表
					JSONArray rowsAfterParse = parseWidgetsArray(id, rows);
					try {
						// Replaces the widgets with the parsed array, which now carries the style
						// fields.
						columnObj.put("widgets", rowsAfterParse);
						rowsinfos.put(i, columnObj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					//保存在栏目列表里面, with the style fields the widgets got above
					mColumnChildList.put(id+"", columnObj.toString());
				}
				// The column list is swapped in only after every column has been processed.
				mColumnList = list;
			}
		return rowsinfos;
	}
	/**
	 * 解析二层widget服务器返回的数据并本地化
	 * @param columnId
	 * @param widgets
	 * @return
	 */
	private JSONArray parseWidgetsArray(int columnId, JSONArray widgets){
		// The input array is changed in place and returned, so callers that keep the original
		// reference also see the added style fields.
		JSONArray rowsinfos = widgets;
		if(widgets == null){
			rowsinfos = null;
		}else{
			long widgetsUpdateTime = new Date().getTime();
			int len = rowsinfos.length();
			// The top-level check is made once per call, because every widget here belongs to the
			// same column.
			boolean isTop = this.isTopColumn(columnId);
			for(int i=0;i<len;i++){
				int id=-1;
				long version=-1;
				String style = "";
				String style_local = "";
				String style_name = "";
				JSONArray items= null;
				try {
					JSONObject widgetObj = rowsinfos.getJSONObject(i);
					id = widgetObj.getInt("id");
					// Read as int, so a version that does not fit in an int throws and keeps -1;
					// errors in this block are only printed.
					version = widgetObj.getInt("version");
					style = widgetObj.getString("style");
					// With an empty style, style_local and style_name are still written, as empty
					// strings.
					if(style!=null && !"".equals(style)){
						style_local = this.getStyleLocalFromUrl(style);
						style_name = this.getNameFromUrl(style);
					}
					widgetObj.put("style_local", style_local);
					widgetObj.put("style_name", style_name);
					items = widgetObj.getJSONArray("items");
					rowsinfos.put(i, widgetObj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//保存widget样式到栏目数据表（仅顶层栏目）
				if(isTop){
				// The loop index i is stored as the widget's order, and all widgets in this call
				// share widgetsUpdateTime.
				mDbManager.setWidgetById(id, columnId, version, style, style_local, style_name, i, widgetsUpdateTime);
				// Items are stored only for top columns, matching the widget row above.
				parseItemsArray(columnId,items);
				}
			}
			}
		return rowsinfos;
	}
	/**
	 * Null items are skipped. Each item is stored with its own widgetId, its index as order, and a
	 * time shared by the batch; keys after a missing one keep their defaults.
	 */
	private void parseItemsArray(int columnId, JSONArray items) {
		if(items != null){
			long widgetsUpdateTime = new Date().getTime();
			int len = items.length();
			for(int i=0;i<len;i++){
				int id=-1;
				int widgetId=-1;
				long version=-1;
				String title="";
				String pageTitle="";
				String description="";
				String titleImg="";
				String contentImg="";
				int type=1;
				String url = "";
				String umengEventId = "";
				try {
					JSONObject itemObj = items.getJSONObject(i);
					id = itemObj.getInt("id");
					widgetId = itemObj.getInt("widgetId");
					version = itemObj.getLong("version");
					title = itemObj.getString("title");
					pageTitle = itemObj.getString("pageTitle");
					description = itemObj.getString("description");
					titleImg = itemObj.getString("titleImg");
					contentImg = itemObj.getString("contentImg");

					umengEventId = itemObj.getString("umengEventId");
					url = itemObj.getString("url");
					type = itemObj.getInt("type");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				//保存宫格数据
				mDbManager.setItemById(id, columnId, widgetId, version, 1, type, title, pageTitle,
						description, titleImg, contentImg, url,i, widgetsUpdateTime, umengEventId);
				//没有三级，也没有解析与存储
			}
		}
	}
	/**
	 * Delegates to DbManager, which learns the top-level ids through setTopColumn in
	 * parseColumnsArray.
	 */
	private boolean isTopColumn(int columnId) {
		return mDbManager.isTopColumn(columnId);
	}
	
	//获取style样式本地url，获取软件默认样式
		private String getStyleLocalFromUrl(String url){
			// For example, a style of "styles/blue.zip" gives the name "blue" and the path "<style
			// folder>/blue/", ending with a separator.
			String webappStylePkg = getWidgetStyleFileAbsolutePath();
			//获取文件名称
			String name = getNameFromUrl(url);
			String style = webappStylePkg+File.separator+name+File.separator;
			return style;
		}
		/**
		 * @return	webapp风格包存放的路径
		 */
		private String getWidgetStyleFileAbsolutePath(){
			return IOUtils.getPackageWidgetstyleFolder().getAbsolutePath();
		}
		/**
		 * 取url中最后一个"/"与最后一个"."之间的文件名，失败时返回原url
		 * @param url
		 * @return
		 */
		private String getNameFromUrl(String url){
			// For "styles/blue.zip", start is 6 and end is 11, giving "blue". A url with no "."
			// makes end -1, and one whose last "." comes before its last "/" makes end lower than
			// start + 1; both make substring throw, so the whole url is returned. With no "/",
			// start is -1 and the name starts at index 0.
			String name = url;
			try {
				int start = url.lastIndexOf("/");
				int end = url.lastIndexOf(".");
				name = url.substring(start+1, end);
			}catch (Exception e){
				e.printStackTrace();
			}
			return name;
		}
}
