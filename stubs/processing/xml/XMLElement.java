// Replacement for the old processing.xml.XMLElement, over processing.data.XML: only the members
// GMS.java calls.
package processing.xml;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {

  XML xml;

  XMLElement(XML xml) {
    this.xml = xml;
  }

  // Loads the file the way the sketch loads its data (data/NAME on the classpath).
  public XMLElement(PApplet parent, String filename) {
    this(parent.loadXML(filename));
  }

  public XMLElement getChild(String name) {
    return new XMLElement(xml.getChild(name));
  }

  // The index-th child element; the whitespace text between elements is not counted.
  public XMLElement getChild(int index) {
    ArrayList<XML> elements = new ArrayList<XML>();
    for (XML child : xml.getChildren()) {
      if (!child.getName().equals("#text")) elements.add(child);
    }
    return new XMLElement(elements.get(index));
  }

  public int getIntAttribute(String name) {
    return xml.getInt(name);
  }
}
