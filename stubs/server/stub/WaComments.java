// Stand-in for the app's backend: comments per item, with the floors each post quotes.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class WaComments {

	/** Quote chains longer than this send their middle floors as numbers only (hf). */
	static final int SHOWN_QUOTES = 3;
	static final int MAX_LENGTH = 800;

	/** One post: its block id, the floors it quotes (numbered from 1) and its own floor. */
	static class Post {
		long bid;
		List<JsonObject> quotes = new ArrayList<JsonObject>();
		JsonObject own;
	}

	/** Item id -> its posts, oldest first. */
	final Map<Integer, List<Post>> mItems = new HashMap<Integer, List<Post>>();
	long mNextBid = 1;

	/** Seeds each item's posts from {itemid: [{c, r, t, reply}]}; reply is the 1-based post replied to, 0 for none. */
	WaComments(JsonObject seed) {
		for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
			List<Post> posts = new ArrayList<Post>();
			mItems.put(Integer.parseInt(e.getKey()), posts);
			for (JsonElement p : e.getValue().getAsJsonArray()) {
				JsonObject o = p.getAsJsonObject();
				int reply = o.get("reply").getAsInt();
				add(posts, 0 == reply ? null : posts.get(reply - 1), o.get("c").getAsString(),
						o.get("r").getAsString(), o.get("t").getAsString());
			}
		}
	}

	synchronized Post add(List<Post> posts, Post replied, String content, String location, String time) {
		Post post = new Post();
		post.bid = mNextBid++;
		if (null != replied) {
			post.quotes.addAll(replied.quotes);
			post.quotes.add(replied.own);
		}
		post.own = new JsonObject();
		post.own.addProperty("n", post.quotes.size() + 1);
		post.own.addProperty("c", content);
		post.own.addProperty("r", location);
		post.own.addProperty("t", time);
		post.own.addProperty("cid", post.bid);
		posts.add(post);
		return post;
	}

	/** The post as sent: its own floor, the first and last quotes, the middle ones as numbers. */
	static JsonObject wire(Post post) {
		JsonObject o = new JsonObject();
		o.addProperty("bid", post.bid);
		JsonArray rf = new JsonArray();
		JsonArray hf = new JsonArray();
		int size = post.quotes.size();
		for (int i = 0; i < size; i++) {
			if (size <= SHOWN_QUOTES || i < SHOWN_QUOTES - 1 || i == size - 1)
				rf.add(post.quotes.get(i));
			else
				hf.add(post.quotes.get(i).get("n"));
		}
		o.add("hf", hf);
		o.add("lf", post.own);
		o.add("rf", rf);
		return o;
	}

	synchronized JsonObject handle(JsonObject req) {
		String op = req.get("optype").getAsString();
		if ("getfloors".equals(op))
			return floors(req.get("bid").getAsLong(), req.getAsJsonArray("hf"));
		List<Post> posts = mItems.get(req.get("itemid").getAsInt());
		if (null == posts)
			return null;
		if ("addcomment".equals(op))
			return addComment(posts, req);
		if ("getcomment".equals(op))
			return getComment(posts, req);
		return null;
	}

	/** loadtype 0: the newest num; 1: newer than offset; 2: the num older than offset; newest first. */
	JsonObject getComment(List<Post> posts, JsonObject req) {
		int loadType = req.get("loadtype").getAsInt();
		long offset = req.get("offset").getAsLong();
		int num = req.get("num").getAsInt();
		if (loadType < 0 || loadType > 2)
			return null;
		JsonArray out = new JsonArray();
		for (int i = posts.size() - 1; i >= 0 && out.size() < num; i--) {
			long bid = posts.get(i).bid;
			if (0 == loadType || (1 == loadType && bid > offset) || (2 == loadType && bid < offset))
				out.add(wire(posts.get(i)));
		}
		JsonObject data = new JsonObject();
		data.add("itemid", req.get("itemid"));
		data.addProperty("loadtype", loadType);
		data.addProperty("count", posts.size());
		data.addProperty("offset", offset);
		data.add("posts", out);
		JsonObject reply = WaStubServer.code(200);
		reply.add("data", data);
		return reply;
	}

	/** A new post (bid -1) or a reply quoting the post bid; answers the item's new count. */
	JsonObject addComment(List<Post> posts, JsonObject req) {
		String content = req.get("c").getAsString();
		long bid = req.get("bid").getAsLong();
		if (content.isEmpty() || content.length() > MAX_LENGTH)
			return null;
		Post replied = null;
		for (Post p : posts)
			if (p.bid == bid)
				replied = p;
		if (-1 != bid && null == replied)
			return null;
		add(posts, replied, content, "本地", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
		JsonObject reply = WaStubServer.code(200);
		reply.addProperty("count", posts.size());
		return reply;
	}

	/** The quoted floors of post bid whose numbers are asked for. */
	JsonObject floors(long bid, JsonArray numbers) {
		for (List<Post> posts : mItems.values())
			for (Post p : posts)
				if (p.bid == bid) {
					JsonArray f = new JsonArray();
					for (JsonElement n : numbers)
						for (JsonObject q : p.quotes)
							if (q.get("n").getAsInt() == n.getAsInt())
								f.add(q);
					JsonObject data = new JsonObject();
					data.addProperty("bid", bid);
					data.add("f", f);
					JsonObject reply = WaStubServer.code(200);
					reply.add("data", data);
					return reply;
				}
		return null;
	}
}
