package orchestra2.kernel;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Helpers for reading XML files into a DOM. */
public class XML {

	public static Document createDomDocumentFromReader(Reader in) throws ReadException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(in));
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new ReadException("Could not read XML: " + e.getMessage());
		}
	}

	/** @return the trimmed text of the first child element with this tag, or null */
	public static String getChildText(Element e, String tag) {
		// Only direct children are searched, unlike getChildren, which searches all descendants.
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				// The text of all descendants, trimmed.
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	/** @return all elements with this tag below e */
	public static ArrayList<Element> getChildren(Element e, String tag) {
		ArrayList<Element> result = new ArrayList<>();
		NodeList list = e.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++) {
			result.add((Element) list.item(i));
		}
		return result;
	}
}
