/*
 * Runs a polling crawler that searches the Facebook Graph API for configured queries and saves
 * each post it has not seen before as a file. The constructor finds the crawler directory from the
 * class path and loads the query, since, until and contenttype settings from configrun.cfg. main
 * sets the start.cfg flag to true and then loops while that flag stays true; it rereads the file
 * on every pass. Each pass builds one search URL per query, fetches it with getData, and passes
 * the JSON to processContent. processContent parses the JSON, skips posts already on disk, and
 * writes new ones through FacebookXmlWriter.
 */
package mata.cax.crawler.facebook;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookDownloader {
	
	private Logger logger = null;
	/**
	 * Set by isPostExist to outputDir plus today's dashed date, and read by processContent when it
	 * names the output file, so it is only valid after isPostExist has run.
	 */
	private String outputChildDir = null;
	private String outputDir = null;
	private String crawlerDir = null;
	/**
	 * URL-encoded search terms, one for each " OR " part of the query setting; if no query is
	 * configured this stays null and getComposedUrl returns an empty list.
	 */
	private String[] queries = null;
	/**
	 * since and until hold Unix seconds as decimal strings, produced by dateToUnixTS.
	 */
	private String since = null;
	private String until = null;
	private String type = null;
	private FileWriter fw = null;
	/**
	 * Mirrors startcrawl in start.cfg; isStart reloads it from the file, so a change to the file
	 * made outside the process ends the main loop.
	 */
	private boolean start = true;
	
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
	/**
	 * Graph API app token in the form id|secret, appended to every request URL.
	 */
	private static final String ACCESS_TOKEN = CLIENT_ID+"|"+CLIENT_SECRET;
	private static final String SOURCE = "Facebook";
	// The Graph API address; the system property graph.url points it elsewhere, e.g. at a stand-in.
	private static final String GRAPH_URL = System.getProperty("graph.url", "https://graph.facebook.com");
	
	public FacebookDownloader()
	{
		// The class path is treated as a single file; its parent directory becomes the home for
		// the config files, the log and outputcrawler.
		File f = new File(System.getProperty("java.class.path"));
		File dir = f.getAbsoluteFile().getParentFile();
		crawlerDir = dir.toString();
		outputDir = crawlerDir+"/outputcrawler";
		logger = new Logger(crawlerDir);
		// Runs last because it needs both crawlerDir and logger.
		loadConfigProperties();
	}
	
	public static void main(String[] args)
	{
		String baseUrl = GRAPH_URL+"/search";
		FacebookDownloader downloader = new FacebookDownloader();
		downloader.start();
		// There is no wait between passes, so all queries are fetched again as soon as the
		// previous pass ends.
		while(downloader.isStart())
		{
			for(String url : downloader.getComposedUrl(baseUrl))
			{
				String content = downloader.getData(url);
				
				downloader.processContent(content);
			}
		}
		// Writes startcrawl=false back, so start.cfg shows the crawler as stopped.
		downloader.stop();
	}
	
	/**
	 * Overwrites start.cfg with the current flag and the JVM name from getPid, which is usually
	 * pid@host.
	 */
	public void writeConfigStart()
	{
		try
		{
			FileOutputStream out = new FileOutputStream(crawlerDir+"/start.cfg");
			Properties prop = new Properties();
			
			prop.setProperty("startcrawl",Boolean.toString(start));
			prop.setProperty("pid", getPid());
			
			prop.store(out, null);
			out.close();
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
	}
	
	public void loadConfigStart()
	{
		try
		{
			InputStream in = new FileInputStream(crawlerDir+"/start.cfg");
			Properties prop = new Properties();
			
			prop.load(in);
			
			// If startcrawl is missing, toString throws on null; the error is logged and start
			// keeps its previous value.
			start = Boolean.parseBoolean(prop.getProperty("startcrawl").toString());
			in.close();
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
	}
	
	/* Load crawler configuration */
	public void loadConfigProperties()
	{
		// Keys other than query, since, until and contenttype are ignored. Blank values are
		// skipped because they are trimmed before the emptiness check.
		InputStream in = null;
		
		try
		{
			in = new FileInputStream(crawlerDir+"/configrun.cfg");
			Properties prop = new Properties();
			prop.load(in);
			Enumeration<Object> keys = prop.keys();
			
			
			while(keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				String value = prop.get(key).toString().trim();
				
				if(value == null || value.isEmpty())
					continue;
				
				if(key.equals("query"))
				{
					// Example: "cats OR red wine" becomes ["cats", "red+wine"]; each part is
					// trimmed and then encoded.
					if(value.contains(" OR "))
					{
						queries = value.split(" OR ");
						for(int i=0;i<queries.length;i++)
						{
							queries[i] = URLEncoder.encode(queries[i].trim(),"UTF-8");
						}
					}
					else
					{
						queries = new String[1];
						queries[0] = URLEncoder.encode(value,"UTF-8");
					}
				}
				else if(key.equals("since"))
				{
					// A value that does not parse makes dateToUnixTS throw, which ends this loop
					// and leaves any keys not yet read unset.
					since = Long.toString(dateToUnixTS(value));
				}
				else if(key.equals("until"))
				{
					until = Long.toString(dateToUnixTS(value));
				}
				else if(key.equals("contenttype"))
				{
					type = value;
				}
			}
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch(Exception e)
			{
				logger.writeStackTrace(e);
			}
		}
	}
	
	public String[] getQueries()
	{
		return queries;
	}
	
	public String getClientId()
	{
		return CLIENT_ID;
	}
	
	public String getClientSecret()
	{
		return CLIENT_SECRET;
	}
	
	public String getAccessToken()
	{
		return ACCESS_TOKEN;
	}
	
	public String getSince()
	{
		return since;
	}
	
	public String getUntil()
	{
		return until;
	}
	
	/**
	 * Adds parameters only to a bare URL that has no ? and no &; any other URL yields an empty
	 * list. Example: query cats, type post, since and until null gives
	 * base?access_token=T&q=cats&type=post. Null settings are left out.
	 */
	public ArrayList<String> getComposedUrl(String url)
	{
		String composedUrl;
		ArrayList<String> composedUrls = new ArrayList<String>();
		
		if(queries != null && queries.length > 0 && !url.contains("?") && !url.contains("&") )
		{
			for (String query : queries)
			{
				composedUrl = url;
				
				if(!composedUrl.contains("access_token="))
					composedUrl += "?access_token=" + getAccessToken();
				if(!composedUrl.contains("&q=") && query != null)
					composedUrl += "&q=" + query;
				if(!composedUrl.contains("&type=") && type != null)
					composedUrl += "&type=" + type;
				if(!composedUrl.contains("&since=") && since != null)
					composedUrl += "&since=" + since;
				if(!composedUrl.contains("&until=") && until != null)
					composedUrl += "&until=" + until;	
				composedUrls.add(composedUrl);
				
				try
				{
					// Each composed URL is appended to this file; if the write fails, the error
					// only goes to stderr and the URL stays in the list.
					fw = new FileWriter("C:\\debug.txt",true);
					fw.append(composedUrl+"\n");
					fw.close();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return composedUrls;
	}

	/**
	 * Fetches a single Graph object by id; returns null when the request fails.
	 */
	public String getPost(String post_id) 
	{
		String response = null;
		String url = GRAPH_URL+"/"+post_id+"?access_token="+getAccessToken();
		
		try
		{
			response = getData(url);
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
		
		return response;
	}
	
	/**
	 * query and type are placed into the URL exactly as passed, with no encoding here.
	 */
	public String search(String query, String type) 
	{
		String url = GRAPH_URL+"/search?q="+query+"&type="+type+"&access_token="+getAccessToken();
		String response = null;
		
		try
		{
			response = getData(url);
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
		return response;
	}
	
	/**
	 * Each row holds ten strings in fixed order: id, from name, from id, created_time, message,
	 * story, name, description, type and link. A missing id, from, created_time or type makes the
	 * whole call return null. A missing optional field becomes "".
	 */
	public String[][] parseSearch(String search)
	{
		String[][] resultToArray = null;
		
		try
		{
			JSONObject obj = new JSONObject(search);
			JSONArray arr = obj.getJSONArray("data");
			List<String[]> result = new ArrayList<String[]>();
			
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject arrObject = arr.getJSONObject(i);
				List<String> entry = new ArrayList<String>();
				
				entry.add(arrObject.getString("id"));
				JSONObject fromObject = arrObject.getJSONObject("from");
				entry.add(fromObject.getString("name"));
				entry.add(fromObject.getString("id"));
				entry.add(arrObject.getString("created_time"));
				try
				{
					entry.add(arrObject.getString("message"));
				}
				catch(Exception e)
				{
					entry.add("");
				}
				try
				{
					entry.add(arrObject.getString("story"));
				}
				catch(Exception e)
				{
					entry.add("");
				}
				try
				{
					entry.add(arrObject.getString("name"));
				}
				catch(Exception e)
				{
					entry.add("");
				}
				try
				{
					entry.add(arrObject.getString("description"));
				}
				catch(Exception e)
				{
					entry.add("");
				}
				entry.add(arrObject.getString("type"));
				try
				{
					entry.add(arrObject.getString("link"));
				}
				catch(Exception e)
				{
					entry.add("");
				}
				result.add(entry.toArray(new String[entry.size()]));
			}
			resultToArray = result.toArray(new String[result.size()][]);
		}
		catch (Exception e)
		{
			logger.writeStackTrace(e);
		}
		return resultToArray;
	}

	/**
	 * Lines are joined with no separator. A failed connection or an HTTP error status throws
	 * before the buffer is created, so response stays null.
	 */
	public String getData(String url)
	{
		URL target;
		HttpURLConnection connection;
		BufferedReader in = null;
		StringBuffer response = null;
		
		try
		{
			target = new URL(url);
			connection = (HttpURLConnection)target.openConnection();
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; en-GB;     rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13 (.NET CLR 3.5.30729)");
			
			in = new BufferedReader( new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String inputLine;
			response = new StringBuffer();
			
			while ((inputLine = in.readLine()) != null)
			{
				response.append(inputLine);
			}
		}
		catch (Exception e)
		{
			logger.writeStackTrace(e);
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch(Exception e)
			{
				logger.writeStackTrace(e);
			}
		}
		// Nothing was read when the request failed: return null, which processContent skips.
		return response == null ? null : response.toString();
	}

	/**
	 * Example of body: message "Hi", story "" and name "Link" give "Hi\n\nLink". After the body
	 * come description, type, link and the source tag.
	 */
	public void processContent(String content)
	{
		int newPost = 0;
		String[][] json = parseSearch(content);
		 
		// parseSearch returns null when the content cannot be parsed; the error is logged already.
		if(json == null)
			return;
		for(String[] entry : json)
		{
			ArrayList<String> valueToWrite = new ArrayList<String>();
			String body = "";
			String postId = entry[0];
			
			// Must be called before the write below, because it sets outputChildDir.
			if(isPostExist(postId)) // check if postId is already in directory
			{
				continue;
			}
			else
			{
				valueToWrite.add(postId);
				valueToWrite.add(entry[1]);
				valueToWrite.add(entry[2]);
				valueToWrite.add(dateFormat(entry[3]));
				if(!entry[4].isEmpty())
				{
					body += entry[4] + "\n\n";
				}
				if(!entry[5].isEmpty())
				{
					body += entry[5] + "\n\n";
				}
				body += entry[6];
				valueToWrite.add(body);
				valueToWrite.add(entry[7]);
				valueToWrite.add(entry[8]);
				valueToWrite.add(entry[9]);
				valueToWrite.add(SOURCE);
				
				// The file is written as FB_<postId>.txt in today's folder.
				new FacebookXmlWriter(outputChildDir + "/FB_"+ postId +".txt",crawlerDir).xmlWriter(valueToWrite);
				newPost++;
			}
		}
		
		if(newPost > 0)
			logger.writeLog("New Facebook post(s) found: "+ newPost);
	}
	
	/**
	 * Converts created_time such as yyyy-MM-ddTHH:mm:ss+0000 to MM/dd/yy HH:mm:ss in the JVM's
	 * default zone; if parsing fails, it returns "".
	 */
	public String dateFormat(String inputDate)
	{
		String inputFormat = "yyyy-MM-dd'T'HH:mm:ssZ";
		String outputFormat = "MM/dd/yy HH:mm:ss";
		String dateName = "";
		
		try
		{
			SimpleDateFormat output = new SimpleDateFormat(outputFormat);
			SimpleDateFormat input = new SimpleDateFormat(inputFormat);
	
			Date tanggal = input.parse(inputDate);
	
			dateName = output.format(tanggal);
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
		
		return dateName;
	}
	
	/**
	 * Creates the output folders as a side effect. It then recursively scans every dated folder,
	 * so a post saved on an earlier day is not written again. The post id is recovered by removing
	 * "FB_" and ".txt" from the file name.
	 */
	public boolean isPostExist(String postId)
	{
		boolean isExist = false;
		String dateDir = getCurrentDateDash();
		File dir = new File(outputDir);
		outputChildDir = outputDir+"/"+dateDir;
		File childDir = new File(outputChildDir);
		
		if(!dir.isDirectory())
			dir.mkdirs();
		
		if(!childDir.isDirectory())
			childDir.mkdirs();
		
		Collection<File> files = FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE);
		
		for (File file : files)
		{
			String fileExistId, filename;
			filename = file.getName();
			if(!filename.startsWith("FB"))
				continue;
			fileExistId= filename.replace("FB_", "");
			fileExistId= fileExistId.replace(".txt", "");
			if (fileExistId.equals(postId))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	/**
	 * Gives yyyy-MM-dd from the local clock, so the output folder changes at local midnight.
	 */
	public String getCurrentDateDash()
	{
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		Date date = new Date();
		
		return dateFormat.format(date).replace("/", "-");
	}

	/**
	 * Returns the seconds since the epoch for local midnight of a dd-MM-yyyy date; if parsing
	 * fails, date stays null and the return line throws.
	 */
	public long dateToUnixTS(String dateToConvert)
	{
		Date date = null;
		
		try
		{
			DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
			date = formatter.parse(dateToConvert);
		}
		catch(Exception e)
		{
			logger.writeStackTrace(e);
		}
		return date.getTime() / 1000;
	}

	public void start()
	{
		start = true;
		
		writeConfigStart();
	}
	
	public void stop()
	{
		start = false;
		
		writeConfigStart();
	}
	
	/**
	 * Reads start.cfg on each call, so the result follows the file rather than the last start or
	 * stop call.
	 */
	public boolean isStart()
	{
		loadConfigStart();
		
		return start;
	}
	
	/**
	 * Returns the runtime MXBean name, which is stored as pid in start.cfg.
	 */
	public String getPid()
	{
		return ManagementFactory.getRuntimeMXBean().getName();
	}
}
