/*
 * Tests kernel input helpers: text extraction from a zipped document by Docx2txt, splitting by
 * ParameterList, OrchestraReader with nested include expansion, and FileBasket reading through a
 * redirect kept in VirtualPreferences. Files go to one temporary folder shared by all tests in the
 * class.
 */
package orchestra2.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KernelTest {
	@TempDir
	static Path dir;

	@BeforeAll
	static void noDialogs() {
		IO.modal = false;
	}

	private static Path docx(String entry, String xml) throws Exception {
		// The entry path is folded into the file name, so different entries give different files
		// and a repeated entry overwrites the earlier file.
		Path file = dir.resolve(entry.replace('/', '_') + ".docx");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
			zip.putNextEntry(new ZipEntry(entry));
			zip.write(xml.getBytes("UTF-8"));
		}
		return file;
	}

	@Test
	void docxParagraphsAreTextLines() throws Exception {
		Path file = docx("word/document.xml", "<w:document xmlns:w=\"x\"><w:body><w:p><w:r><w:t>First</w:t></w:r></w:p>"
				+ "<w:p><w:r><w:t>pH </w:t></w:r><w:r><w:t>7</w:t></w:r></w:p></w:body></w:document>");
		// Each w:p paragraph ends with a newline, and its w:t runs are joined without a separator.
		assertEquals("First\npH 7\n", Docx2txt.convert(file.toString()));
		assertEquals("Sorry, no entry named: word/document.xml found.",
				Docx2txt.convert(docx("word/other.xml", "<a/>").toString()));
		// A missing entry returns a message, while unclosed XML throws ReadException.
		assertThrows(ReadException.class, () -> Docx2txt.convert(docx("word/document.xml", "<w:p>").toString()));
	}

	@Test
	void parameterListKeepsQuotedCommas() {
		ParameterList pl = new ParameterList(" (CaCO3, \"3.2, 1\" , 1, Ca+2)");
		assertEquals(4, pl.size());
		assertEquals("3.2, 1", pl.get(1));
		assertEquals("Ca+2", pl.get(3));
		// A comma inside quotes does not split; get() returns the text without quotes and
		// toString() puts them back, with one space after each comma.
		assertEquals("(CaCO3, \"3.2, 1\", 1, Ca+2)", pl.toString());
		assertEquals(2, new ParameterList("n1, n2").size());
		assertEquals(0, new ParameterList("()").size());
	}

	@Test
	void includeLinesAreExpandedAndReadWordByWord() throws Exception {
		Files.writeString(dir.resolve("inner.inp"), "@var: b 2\n@include: " + dir.resolve("deepest.inp") + "\n");
		Files.writeString(dir.resolve("deepest.inp"), "@var: c 3\n");
		Files.writeString(dir.resolve("outer.inp"), "@var: a 1 // one\n  @include: " + dir.resolve("inner.inp") + "\n@var: d 4\n");
		try (OrchestraReader in = OrchestraReader.getExpandingFileReader(new FileID(null, dir.resolve("outer.inp").toString()))) {
			assertEquals("@var:", in.readWord());
			assertEquals("a", in.readWord());
			assertEquals(1, in.readDouble());
			assertEquals("//", in.readWord());
			// readLine returns the rest of the current line, leading space included.
			assertEquals(" one", in.readLine());
			StringBuilder rest = new StringBuilder();
			for (String w = in.readWord(); w != null; w = in.readWord()) {
				rest.append(w).append(' ');
			}
			// Include lines expand in place, two levels deep, and are not returned as words
			// themselves.
			assertEquals("@var: b 2 @var: c 3 @var: d 4 ", rest.toString());
		}
		OrchestraReader words = new OrchestraReader(new BufferedReader(new StringReader("x")));
		assertThrows(ReadException.class, words::readDouble);
		// The failed readDouble still consumed "x", so nothing is left.
		assertNull(words.readWord());
	}

	@Test
	void redirectedFileIsReadFromItsTarget() throws Exception {
		Files.writeString(dir.resolve("model.inp"), "redirected");
		VirtualPreferences prefs = new VirtualPreferences();
		boolean redirect = prefs.getRedirect();
		String from = prefs.getRedirectFrom();
		String to = prefs.getRedirectTo();
		try {
			prefs.setRedirect(true);
			prefs.putRedirectFrom("www.models.test/models/");
			prefs.putRedirectTo(dir + "/");
			// Clearing the flag makes getPreferences reload, so the new redirect takes effect.
			FileBasket.preferencesuptodate = false;
			FileBasket.getPreferences();
			try (BufferedReader in = new BufferedReader(FileBasket.getFileReader(null, "www.models.test/models/model.inp"))) {
				assertEquals("redirected", in.readLine());
			}
		} finally {
			// The saved settings are put back and reloaded even if the read fails.
			prefs.setRedirect(redirect);
			prefs.putRedirectFrom(from);
			prefs.putRedirectTo(to);
			FileBasket.preferencesuptodate = false;
			FileBasket.getPreferences();
		}
	}
}
