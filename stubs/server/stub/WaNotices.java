// Stand-in for the app's backend: the announcement list (banners and items, newest first).
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

class WaNotices {

	final JsonArray mBanners;
	/** Newest first. */
	final JsonArray mItems;

	WaNotices(JsonObject data) {
		mBanners = data.getAsJsonArray("sdata");
		mItems = data.getAsJsonArray("ndata");
	}

	/** "new": the newest num items; "old": the next num items older than oid. */
	JsonObject list(JsonObject req) {
		JsonObject reply = new JsonObject();
		if (null == req || !req.has("optype") || !req.has("num") || !req.has("oid")) {
			reply.addProperty("c_code", 500);
			return reply;
		}
		boolean older = "old".equals(req.get("optype").getAsString());
		int num = req.get("num").getAsInt();
		int oid = req.get("oid").getAsInt();
		JsonArray page = new JsonArray();
		for (JsonElement e : mItems) {
			if (page.size() >= num)
				break;
			if (!older || e.getAsJsonObject().get("id").getAsInt() < oid)
				page.add(e);
		}
		reply.addProperty("c_code", 200);
		reply.add("sdata", mBanners);
		reply.add("ndata", page);
		return reply;
	}
}
