/*
 * Reads a docx or docm file as a zip archive and returns the text of its paragraphs, one per line.
 * main prints the result for the file named by its first argument.
 */
package orchestra2.kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

/** A docm and docx to text convertor: collects the text of all paragraphs in word/document.xml. */

public class Docx2txt {
	public static void main(String[] args) {
		try {
			IO.println(convert(args[0]));
		} catch (IOException e) {
			IO.println(e.getMessage() + ": Something went wrong converting the word file " + args[0] + " to text." );
		}
	}
	
	public static String convert(String filename) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(new File(filename)))) {
			ZipEntry ze;
			// Stops at the first entry named word/document.xml; if the archive has none, a message
			// string is returned instead of an exception.
			while ((ze = zis.getNextEntry()) != null) {
				if (ze.getName().equals("word/document.xml")) {
					ArrayList<Element> ps = XML.getChildren((XML.createDomDocumentFromReader(new InputStreamReader(zis))).getDocumentElement(), "w:p");
					StringBuilder sb = new StringBuilder();
					ps.forEach((ele) -> {sb.append( ele.getTextContent() ).append("\n");});
					// Drops every non-ASCII character, so a paragraph "café" comes out as "caf".
					return sb.toString().replaceAll("[^\\p{ASCII}]", "");
				}
			}
			return "Sorry, no entry named: word/document.xml found.";
		}
	}
}
