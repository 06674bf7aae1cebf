package com.esri.core.map;

import static org.junit.Assert.assertEquals;

import com.esri.core.geometry.Envelope;
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import org.codehaus.jackson.JsonFactory;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BookmarkTest {

  /** The app's bookmark template from res/values/strings.xml, with its \" unescaped as aapt does. */
  private static String bookmarkTemplate() throws Exception {
    NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(new File("src/main/res/values/strings.xml")).getElementsByTagName("string");
    for (int i = 0; i < strings.getLength(); i++) {
      Element string = (Element) strings.item(i);
      if ("bookmarkJSON".equals(string.getAttribute("name"))) {
        return string.getTextContent().replace("\\\"", "\"");
      }
    }
    throw new AssertionError("strings.xml holds no bookmarkJSON");
  }

  // Bookmarks: BookmarkSaveListener fills the template (xMax, xMin, yMax, yMin, name) and reads it with
  // fromJson; AppUtils.saveBookmark stores toJson(); BookmarksFragment reads that back with
  // fromJson and the map is set to its extent.
  @Test
  public void bookmarkTheAppWritesComesBackWithItsNameAndExtent() throws Exception {
    JsonFactory jsonFactory = new JsonFactory();
    String data = String.format(bookmarkTemplate(), 531250.5, 529000.25, 181500.75, 180100.0, "Home");
    Bookmark saved = Bookmark.fromJson(jsonFactory.createJsonParser(data));

    Bookmark picked = Bookmark.fromJson(jsonFactory.createJsonParser(saved.toJson()));

    assertEquals("Home", picked.getName());
    assertEquals(new Envelope(529000.25, 180100.0, 531250.5, 181500.75), picked.getExtent());
  }
}
