/*
 * Stand-in for the Facebook Graph API, which no machine here reaches. It serves the posts of a
 * JSON data file on localhost, for the two calls the crawler makes: GET /search and GET /<post id>.
 * It reads requests off a plain socket, since the crawler sends its token's "|" unencoded and the
 * JDK's own HTTP server refuses such a request line.
 * Start: java -cp target/crawler.jar stubs/graph/GraphStub.java <port> stubs/graph/posts.json
 */
package graph;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphStub
{
	private static final String[] TEXT_FIELDS = {"message", "story", "name", "description"};
	private final JSONArray posts;
	private final ServerSocket server;

	public static void main(String[] args) throws Exception
	{
		new GraphStub(Integer.parseInt(args[0]), args[1]);
	}

	public GraphStub(int port, String dataFile) throws Exception
	{
		posts = new JSONArray(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(this::serve).start();
	}

	public void stop() throws Exception
	{
		server.close();
	}

	private void serve()
	{
		while(!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				String[] target = in.readLine().split(" ")[1].split("\\?", 2);
				String header;
				while((header = in.readLine()) != null && !header.isEmpty())
					continue;
				handle(target[0].substring(1), target.length > 1 ? target[1] : "", socket.getOutputStream());
				socket.close();
			}
			catch(Exception e)
			{
				if(!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	private void handle(String id, String query, OutputStream out) throws Exception
	{
		Map<String, String> params = new HashMap<String, String>();
		for(String pair : query.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		if(params.get("access_token") == null || params.get("access_token").isEmpty())
			answer(out, 400, error("An access token is required"));
		else if(id.equals("search"))
			answer(out, 200, new JSONObject().put("data", search(params)));
		else
		{
			JSONObject post = null;
			for(int i=0;i<posts.length();i++)
			{
				if(posts.getJSONObject(i).getString("id").equals(id))
					post = posts.getJSONObject(i);
			}
			answer(out, post == null ? 404 : 200, post == null ? error("Unknown object: "+id) : post);
		}
	}

	private JSONArray search(Map<String, String> params)
	{
		JSONArray found = new JSONArray();
		String q = params.containsKey("q") ? params.get("q").toLowerCase() : "";
		for(int i=0;i<posts.length();i++)
		{
			JSONObject post = posts.getJSONObject(i);
			long time = OffsetDateTime.parse(post.getString("created_time"), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx")).toEpochSecond();
			boolean matches = false;
			for(String field : TEXT_FIELDS)
				matches |= post.optString(field).toLowerCase().contains(q);
			// Any type but post yields nothing here, whereas the Graph API also searches other
			// types such as pages.
			if(params.containsKey("type") && !params.get("type").equals("post"))
				matches = false;
			// since and until must be epoch seconds here, while the Graph API also accepts date
			// strings.
			if(params.containsKey("since") && time < Long.parseLong(params.get("since")))
				matches = false;
			if(params.containsKey("until") && time > Long.parseLong(params.get("until")))
				matches = false;
			if(matches)
				found.put(post);
		}
		return found;
	}

	private static JSONObject error(String message)
	{
		// Errors hold only a message, without the type and code fields the Graph API adds.
		return new JSONObject().put("error", new JSONObject().put("message", message));
	}

	private static void answer(OutputStream out, int status, JSONObject body) throws Exception
	{
		byte[] bytes = body.toString().getBytes("UTF-8");
		out.write(("HTTP/1.1 "+status+(status == 200 ? " OK" : " Error")+"\r\nContent-Type: application/json; charset=UTF-8\r\nContent-Length: "
			+bytes.length+"\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}
}
