/*
 * Stand-in for the game's web server (speedster.php), which cannot be had: a plain server that
 * keeps users, scores and tracks in memory and answers the game's protocol from what it was sent.
 * Start it with: java stubs/server/SpeedsterServer.java [PORT]   (8080 by default)
 * and point the emulator's JVM at it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT): the request line then holds the game's whole URL.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SpeedsterServer implements Runnable
{
	private static final String FAIL = "Fail";

	private final ServerSocket socket;
	private final Map<String, Integer> userIds = new LinkedHashMap<String, Integer>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Integer> scores = new HashMap<String, Integer>();
	/** Tracks by "USERID LEVEL", in the order they were first sent. */
	private final Map<String, String> tracks = new LinkedHashMap<String, String>();

	public SpeedsterServer(int port) throws IOException
	{
		socket = new ServerSocket(port);
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	public static void main(String[] args) throws IOException
	{
		SpeedsterServer server = new SpeedsterServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Speedster server stand-in on port " + server.getPort());
		server.run();
	}

	public void run()
	{
		while (!socket.isClosed())
		{
			try (Socket client = socket.accept())
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
				String requestLine = in.readLine();
				while (requestLine != null)
				{
					String header = in.readLine();
					if (header == null || header.isEmpty())
						break;
				}
				System.out.println("request: " + requestLine);
				String body = requestLine == null ? FAIL : answer(requestLine);
				OutputStream out = client.getOutputStream();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
						+ "\r\nConnection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
				out.flush();
			}
			catch (IOException e)
			{
				if (!socket.isClosed())
					System.out.println("request failed: " + e);
			}
		}
	}

	public void stop() throws IOException
	{
		socket.close();
	}

	/** The body for a request line such as "GET http://host/speedster.php?action=2 HTTP/1.1". */
	synchronized String answer(String requestLine) throws IOException
	{
		String[] parts = requestLine.split(" ");
		Map<String, String> query = new HashMap<String, String>();
		int start = parts.length > 1 ? parts[1].indexOf('?') : -1;
		if (start >= 0)
		{
			for (String pair : parts[1].substring(start + 1).split("&"))
			{
				int equals = pair.indexOf('=');
				if (equals > 0)
					query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "ISO-8859-1"));
			}
		}
		String action = String.valueOf(query.get("action"));
		String user = query.get("username");
		if (action.equals("1") && signIn(user, query.get("password")))
		{
			int score = Integer.parseInt(query.get("score"));
			if (!scores.containsKey(user) || scores.get(user) < score)
				scores.put(user, score);
			return "OK";
		}
		if (action.equals("2"))
			return highScores();
		if (action.equals("3") && signIn(user, query.get("password")))
		{
			String key = userIds.get(user) + " " + query.get("level");
			String sent = query.get("numtrack").equals("1") || !tracks.containsKey(key) ? "" : tracks.get(key);
			tracks.put(key, sent + query.get("track"));
			return "OK";
		}
		if (action.equals("4") && user != null && !user.isEmpty() && !passwords.containsKey(user))
		{
			idOf(user);
			StringBuffer list = new StringBuffer();
			for (String key : tracks.keySet())
				list.append(key).append(' ');
			return list.length() == 0 ? " " : list.toString();
		}
		if (action.equals("5"))
		{
			String track = tracks.get(query.get("id_user") + " " + query.get("id_level"));
			return track == null ? FAIL : track;
		}
		return FAIL;
	}

	private int idOf(String user)
	{
		if (!userIds.containsKey(user))
			userIds.put(user, userIds.size() + 1);
		return userIds.get(user);
	}

	/** A name's first password is kept; the name then answers to that password alone. */
	private boolean signIn(String user, String password)
	{
		if (user == null || user.isEmpty() || password == null || password.isEmpty())
			return false;
		idOf(user);
		if (!passwords.containsKey(user))
			passwords.put(user, password);
		return passwords.get(user).equals(password);
	}

	private String highScores()
	{
		List<String> names = new ArrayList<String>(scores.keySet());
		names.sort((a, b) -> scores.get(b) - scores.get(a));
		StringBuffer list = new StringBuffer();
		for (int i = 0; i < names.size() && i < 10; i++)
			list.append(names.get(i)).append(' ').append(scores.get(names.get(i))).append(' ');
		return list.length() == 0 ? " " : list.toString();
	}
}
