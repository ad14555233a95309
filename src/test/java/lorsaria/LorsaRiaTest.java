/*
 * Tests that drive LorsaRia.main end to end. The helpers build blank PDFs in a temporary folder,
 * some with an owner password, and Base64-encode document names. They also capture standard output
 * so the printed messages can be compared. The tests check the merged page count and encryption
 * state, the footer and bookmark on each page, the verbose log, and the error reported for an
 * unreadable input.
 */
package lorsaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LorsaRiaTest
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	private String pdf(String nome, int paginas, String senhaDono) throws Exception
	{
		File file = new File(pasta.getRoot(), nome);
		try (PDDocument doc = new PDDocument())
		{
			for (int i = 0; i < paginas; i++)
			{
				doc.addPage(new PDPage());
			}
			if (senhaDono != null)
			{
				// The user password is empty, so the file opens without a password but is still
				// encrypted; the first test relies on this to check that the merged output carries
				// no security.
				doc.protect(new StandardProtectionPolicy(senhaDono, "", new AccessPermission()));
			}
			doc.save(file);
		}
		return file.getPath();
	}

	private static String b64(String nome)
	{
		// Names are UTF-8 bytes in Base64, so accented names survive inside the comma-separated -d
		// argument, and the Base64 alphabet never contains a comma.
		return Base64.getEncoder().encodeToString(nome.getBytes(StandardCharsets.UTF_8));
	}

	private static String run(String... args) throws Exception
	{
		PrintStream original = System.out;
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before it is read.
		System.setOut(new PrintStream(saida, true, "UTF-8"));
		try
		{
			LorsaRia.main(args);
		}
		finally
		{
			// Restoring stdout in finally keeps a failing main from redirecting the output of
			// later tests.
			System.setOut(original);
		}
		return saida.toString("UTF-8");
	}

	@Test
	public void mergesWithFootersBookmarksAndNoSecurity() throws Exception
	{
		String a = pdf("a.pdf", 2, null);
		String b = pdf("b.pdf", 1, "dono");
		File out = new File(pasta.getRoot(), "out.pdf");
		run("-o", out.getPath(), "-i", a + "," + b, "-d", b64("Petição inicial") + "," + b64("Despacho"), "-p", "0001234");

		try (PDDocument doc = PDDocument.load(out))
		{
			assertEquals(3, doc.getNumberOfPages());
			assertFalse(doc.isEncrypted());
			// Pages 1 and 2 come from the two pages of a.pdf and both carry its name; page 3 is
			// the single page of b.pdf.
			String[] nomes = { "Petição inicial", "Petição inicial", "Despacho" };
			PDFTextStripper stripper = new PDFTextStripper();
			for (int p = 1; p <= 3; p++)
			{
				stripper.setStartPage(p);
				stripper.setEndPage(p);
				String texto = stripper.getText(doc);
				// The footer number counts pages across the merged file, so the only page of b.pdf
				// shows "pg. 3".
				assertTrue(texto, texto.contains(nomes[p - 1]) && texto.contains("SEI 0001234 / pg. " + p));
			}
			PDOutlineItem primeiro = doc.getDocumentCatalog().getDocumentOutline().getFirstChild();
			PDOutlineItem segundo = primeiro.getNextSibling();
			assertEquals("Petição inicial", primeiro.getTitle());
			// Each bookmark targets the first page of its document, which is index 0 for a.pdf and
			// index 2 for b.pdf.
			assertEquals(0, doc.getPages().indexOf(primeiro.findDestinationPage(doc)));
			assertEquals("Despacho", segundo.getTitle());
			assertEquals(2, doc.getPages().indexOf(segundo.findDestinationPage(doc)));
			assertNull(segundo.getNextSibling());
		}
	}

	@Test
	public void verbosePrintsOptionsAndOneLinePerDocument() throws Exception
	{
		String a = pdf("a.pdf", 2, null);
		String b = pdf("b.pdf", 1, null);
		String out = new File(pasta.getRoot(), "out.pdf").getPath();
		String saida = run("-v", "-o", out, "-i", a + "," + b, "-d", b64("Um") + "," + b64("Dois"), "-p", "77");

		// "Pag. Atual" is the merged page where each document starts: a.pdf has two pages, so the
		// second document begins at 3. The trailing empty element makes the expected text end with
		// a line separator.
		String esperado = String.join(System.lineSeparator(), "verbose mode on", "Output file = " + out, "Input Files = " + a + "," + b,
				"Documentos = " + b64("Um") + "," + b64("Dois"), "Processo = 77", "Pag. Atual=[1] - Processando documento [1]:Um",
				"Pag. Atual=[3] - Processando documento [2]:Dois", "");
		assertEquals(esperado, saida);
	}

	@Test
	public void unreadableDocumentIsReportedByName() throws Exception
	{
		File out = new File(pasta.getRoot(), "out.pdf");
		String missing = new File(pasta.getRoot(), "nao-existe.pdf").getPath();
		String saida = run("-o", out.getPath(), "-i", missing, "-d", b64("Certidão"), "-p", "1");

		assertTrue(saida, saida.contains("<INFRA_VALIDACAO>Erro na manipulação do documento \"Certidão\".</INFRA_VALIDACAO>"));
		// When an input cannot be read, no output file may be left behind.
		assertFalse(out.exists());
	}
}
