// Stand-in for the app's backend: the app data (columns, widgets, items) the server holds, and
// the appinfo, columnupdate and widgetupdate operations on it.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class WaAppData {

	final JsonObject mApp;

	WaAppData(JsonObject app) {
		mApp = app;
	}

	/** 200 + the whole app data when the client's version is older, else 0. */
	JsonObject appInfo(JsonObject req) {
		long version = req.get("version").getAsLong();
		req.get("appid").getAsInt();
		JsonObject reply = WaStubServer.code(0);
		if (mApp.get("version").getAsLong() > version) {
			reply = WaStubServer.code(200);
			reply.add("data", mApp);
		}
		return reply;
	}

	JsonObject column(int id) {
		for (JsonElement c : mApp.getAsJsonArray("rows"))
			if (c.getAsJsonObject().get("id").getAsInt() == id)
				return c.getAsJsonObject();
		return null;
	}

	JsonObject widget(JsonObject column, int id) {
		for (JsonElement w : column.getAsJsonArray("widgets"))
			if (w.getAsJsonObject().get("id").getAsInt() == id)
				return w.getAsJsonObject();
		return null;
	}

	/** 200 + {version, rows: widgets} when the column is newer than the client's, else 0. */
	JsonObject columnUpdate(JsonObject req) {
		JsonObject column = column(req.get("columnid").getAsInt());
		long version = req.get("version").getAsLong();
		if (null == column)
			return null;
		JsonObject reply = WaStubServer.code(0);
		if (column.get("version").getAsLong() > version) {
			JsonObject data = new JsonObject();
			data.add("version", column.get("version"));
			data.add("rows", column.get("widgets"));
			reply = WaStubServer.code(200);
			reply.add("data", data);
		}
		return reply;
	}

	/** 200 + {version, rows} for page (from 1) of rows items; 0 past the last page. */
	JsonObject widgetUpdate(JsonObject req) {
		JsonObject column = column(req.get("columnid").getAsInt());
		JsonObject widget = null == column ? null : widget(column, req.get("widgetid").getAsInt());
		int page = req.get("page").getAsInt();
		int rows = req.get("rows").getAsInt();
		req.get("version").getAsLong();
		if (null == widget || page < 1 || rows < 1)
			return null;
		JsonArray items = widget.getAsJsonArray("items");
		JsonArray slice = new JsonArray();
		for (int i = (page - 1) * rows; i < Math.min(items.size(), page * rows); i++)
			slice.add(items.get(i));
		if (slice.size() == 0)
			return WaStubServer.code(0);
		JsonObject data = new JsonObject();
		data.add("version", widget.get("version"));
		data.addProperty("page", page);
		data.add("rows", slice);
		JsonObject reply = WaStubServer.code(200);
		reply.add("data", data);
		return reply;
	}

	static final int SEARCH_PAGE_ROWS = 10;

	/** 200 + {total, page, rows}: the items whose title or description holds the word. */
	JsonObject search(JsonObject req) {
		String word = req.get("word").getAsString().trim().toLowerCase();
		int page = req.get("page").getAsInt();
		if (word.isEmpty() || page < 1)
			return null;
		JsonArray found = new JsonArray();
		for (JsonElement c : mApp.getAsJsonArray("rows"))
			for (JsonElement w : c.getAsJsonObject().getAsJsonArray("widgets"))
				for (JsonElement i : w.getAsJsonObject().getAsJsonArray("items")) {
					JsonObject item = i.getAsJsonObject();
					if (item.get("title").getAsString().toLowerCase().contains(word)
							|| item.get("description").getAsString().toLowerCase().contains(word))
						found.add(item);
				}
		JsonArray rows = new JsonArray();
		for (int i = (page - 1) * SEARCH_PAGE_ROWS; i < Math.min(found.size(), page * SEARCH_PAGE_ROWS); i++)
			rows.add(found.get(i));
		JsonObject data = new JsonObject();
		data.addProperty("total", found.size());
		data.addProperty("page", page);
		data.add("rows", rows);
		JsonObject reply = WaStubServer.code(200);
		reply.add("data", data);
		return reply;
	}
}
