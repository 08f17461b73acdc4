/*
 * Writes one post to the file at path as a UTF-8 XML document: a post root with one child per
 * value, each child named by its position in ELEMENTS. Failures go to the crawler log instead of
 * being thrown.
 */
package mata.cax.crawler.facebook;

import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class FacebookXmlWriter {
	
	// One element per value, in the order processContent adds them.
	private static final String[] ELEMENTS = {"id", "author", "authorid", "date", "body", "description", "type", "link", "source"};
	private String path = null;
	private String crawlerDir = null;
	
	public FacebookXmlWriter(String path, String crawlerDir)
	{
		this.path = path;
		this.crawlerDir = crawlerDir;
	}
	
	public void xmlWriter(ArrayList<String> values)
	{
		FileOutputStream out = null;
		
		try
		{
			out = new FileOutputStream(path);
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("post");
			// values may hold at most nine entries; a tenth would index past ELEMENTS, and that
			// exception is only logged.
			for(int i=0;i<values.size();i++)
			{
				writer.writeStartElement(ELEMENTS[i]);
				writer.writeCharacters(values.get(i));
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.close();
		}
		catch(Exception e)
		{
			new Logger(crawlerDir).writeStackTrace(e);
		}
		finally
		{
			// XMLStreamWriter.close does not close the underlying stream, so out is closed here,
			// even after a failure.
			try
			{
				if(out != null)
					out.close();
			}
			catch(Exception e)
			{
				new Logger(crawlerDir).writeStackTrace(e);
			}
		}
	}
}
