/*
 * Runs FacebookDownloader against GraphStub, which listens on the port of the graph.url system
 * property, so that property must be set. Each test writes configrun.cfg into a fresh temporary
 * folder and points java.class.path into it. The downloader then uses that folder for its config,
 * log and output. The tests cover the polling loop stopped through start.cfg, single post lookup,
 * search parsing, a refused request and URL composition.
 */
package mata.cax.crawler.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import graph.GraphStub;

public class FacebookDownloaderTest {
	
	/**
	 * Shared by every test: started once before the first and closed after the last.
	 */
	private static GraphStub stub = null;
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	@BeforeClass
	public static void startStub() throws Exception
	{
		// The date text expected in the first test assumes UTC, and the zone also decides which
		// day names the output folder.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Only the port of graph.url is used; the stub always listens on loopback.
		stub = new GraphStub(new URL(System.getProperty("graph.url")).getPort(), "stubs/graph/posts.json");
	}
	
	@AfterClass
	public static void stopStub() throws Exception
	{
		stub.stop();
	}
	
	/* The downloader takes its folder from java.class.path, as if it ran from crawler.jar there. */
	private File crawlerDir(String config) throws Exception
	{
		// The rule gives each test a new empty root, so no test sees another's config, log or
		// output.
		File dir = folder.getRoot();
		FileUtils.writeStringToFile(new File(dir, "configrun.cfg"), config, "UTF-8");
		// The property is JVM-wide and keeps its value, so every test sets it again.
		System.setProperty("java.class.path", new File(dir, "crawler.jar").getPath());
		return dir;
	}
	
	@Test(timeout = 20000)
	public void crawlSavesEachMatchingPostOnceUntilStopped() throws Exception
	{
		File dir = crawlerDir("query=java OR coffee\nsince=01-01-2014\nuntil=\ncontenttype=post\n");
		File output = new File(dir, "outputcrawler/"+new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// main keeps polling until start.cfg says stop, so it runs on its own thread.
		Thread crawl = new Thread(() -> FacebookDownloader.main(new String[0]));
		crawl.start();
		// list() is null until the folder exists; if three files never appear, the 20 second
		// timeout fails the test.
		while(output.list() == null || output.list().length < 3)
			Thread.sleep(50);
		// Let it poll a while longer before stopping it through start.cfg.
		Thread.sleep(500);
		FileUtils.writeStringToFile(new File(dir, "start.cfg"), "startcrawl=false\n", "UTF-8");
		crawl.join();
		
		String[] files = output.list();
		Arrays.sort(files);
		// Only the three matching posts are saved, each as FB_<id>.txt. A repeat save would reuse
		// its name, so the log count below checks for duplicates.
		assertArrayEquals(new String[] {"FB_111_1001.txt", "FB_111_1002.txt", "FB_333_3001.txt"}, files);
		for(String file : files)
		{
			Document post = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(output, file));
			assertEquals(file, "FB_"+post.getElementsByTagName("id").item(0).getTextContent()+".txt");
		}
		Document post = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(output, "FB_111_1002.txt"));
		assertEquals("Big news for developers\n\nAna Lestari shared a link.\n\nJava 8 released", post.getElementsByTagName("body").item(0).getTextContent());
		assertEquals("What is new in the language", post.getElementsByTagName("description").item(0).getTextContent());
		assertEquals("03/18/14 08:30:00", post.getElementsByTagName("date").item(0).getTextContent());
		
		Properties start = new Properties();
		FileInputStream in = new FileInputStream(new File(dir, "start.cfg"));
		start.load(in);
		in.close();
		assertEquals("false", start.getProperty("startcrawl"));
		// The downloader wrote its pid into start.cfg and kept the stop flag as written.
		assertEquals(new FacebookDownloader().getPid(), start.getProperty("pid"));
		
		int counted = 0;
		// Counts may be spread over several log lines, one per poll. Their sum must be three, so
		// no post was reported twice.
		Matcher found = Pattern.compile("New Facebook post\\(s\\) found: (\\d+)").matcher(FileUtils.readFileToString(new File(dir, "crawler.log"), "UTF-8"));
		while(found.find())
			counted += Integer.parseInt(found.group(1));
		assertEquals(3, counted);
	}
	
	@Test
	public void getPostReturnsTheStoredPostOrNull() throws Exception
	{
		crawlerDir("");
		FacebookDownloader downloader = new FacebookDownloader();
		// getPost gives the post's JSON text; an id the stub doesn't know gets a 404 and null.
		assertEquals("Java 8 released", new JSONObject(downloader.getPost("111_1002")).getString("name"));
		assertNull(downloader.getPost("999_9999"));
	}
	
	@Test
	public void searchGivesTenColumnsARowOrNullForNonJson() throws Exception
	{
		crawlerDir("");
		FacebookDownloader downloader = new FacebookDownloader();
		String[][] rows = downloader.parseSearch(downloader.search("beans", "post"));
		assertEquals(1, rows.length);
		// Ten columns in fixed order; the two fields this post lacks come back as empty strings.
		assertArrayEquals(new String[] {"333_3001", "Kopi Nusantara", "333", "2014-04-02T12:00:00+0000", "", "", "A guide to coffee beans",
			"Arabica, robusta and how to tell them apart", "link", "http://example.com/beans"}, rows[0]);
		// Text that is not JSON gives null rather than an exception.
		assertNull(downloader.parseSearch("not json"));
	}
	
	@Test
	public void refusedRequestIsLoggedAndSkipped() throws Exception
	{
		File dir = crawlerDir("");
		FacebookDownloader downloader = new FacebookDownloader();
		// No access_token: the API answers 400.
		downloader.processContent(downloader.getData(System.getProperty("graph.url")+"/search?q=java"));
		// The 400 status is logged and no output folder is made.
		assertTrue(FileUtils.readFileToString(new File(dir, "crawler.log"), "UTF-8").contains("response code: 400"));
		assertFalse(new File(dir, "outputcrawler").exists());
	}
	
	@Test
	public void blankSettingIsLeftOutOfTheComposedUrl() throws Exception
	{
		crawlerDir("query=java\nsince=\nuntil=31-12-2014\ncontenttype=post\n");
		String url = new FacebookDownloader().getComposedUrl("http://localhost/search").get(0);
		assertTrue(url.contains("&q=java&type=post&until="));
		assertFalse(url.contains("since"));
	}
}
