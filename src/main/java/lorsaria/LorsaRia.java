/*
 * Stamps a set of PDF files and merges them into one output file, driven by command-line flags: -o
 * names the output, -i and -d give comma-separated input paths and Base64-encoded document names,
 * -p gives a process number and -v turns on progress printing. Each input is loaded, unlocked,
 * given a single bookmark titled with its decoded name, and stamped on every page with a gray
 * centered footer showing name, process and a page number that keeps counting across all inputs.
 * Each stamped file is saved back over its input path before the merger reads it, so the inputs
 * are changed on disk.
 */
package lorsaria;

import java.io.File;
import java.util.Base64;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.util.Matrix;

public class LorsaRia
{

	public static void main(String[] args) throws Exception
	{

		int i = 0;
		int verbose = 0;
		String outputFilePDF = "";
		String[] inputFilesPDF = new String[0];
		String[] documentos = new String[0];
		String processo = "";
		// Sets commons-logging to its simple logger at error level, keeping lower-level library
		// logging out of the console.
		System.getProperties().put("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.SimpleLog");
		System.getProperties().put("org.apache.commons.logging.simplelog.defaultlog", "error");

		// Option parsing stops at the first argument without a leading dash; an unknown dashed
		// flag is consumed without taking a value.
		while (i < args.length && args[i].startsWith("-"))
		{
			String argumento = args[i++];
			if (argumento.equals("-v"))
			{
				verbose = 1;
				System.out.println("verbose mode on");
				continue;
			}
			else if (argumento.equals("-o"))
			{
				outputFilePDF = args[i++];
				if (verbose != 0)
				{
					System.out.println("Output file = " + outputFilePDF);
				}
				continue;
			}
			else if (argumento.equals("-i"))
			{
				String tmp = args[i++];
				inputFilesPDF = tmp.split(",");
				if (verbose != 0)
				{
					System.out.println("Input Files = " + tmp);
				}
				continue;
			}
			else if (argumento.equals("-d"))
			{
				String tmp = args[i++];
				documentos = tmp.split(",");
				if (verbose != 0)
				{
					System.out.println("Documentos = " + tmp);
				}
				continue;
			}
			else if (argumento.equals("-p"))
			{
				processo = args[i++];
				if (verbose != 0)
				{
					System.out.println("Processo = " + processo);
				}
				continue;
			}
		}

		// Starts at 1 and is never reset per document, so a second file whose predecessor had 3
		// pages starts at page 4.
		int numeroPagina = 1;
		try
		{
			final PDType1Font fonte = PDType1Font.HELVETICA;
			final float fonteTamanho = 10;

			PDFMergerUtility pdfMerger = new PDFMergerUtility();

			for (i = 0; i < inputFilesPDF.length; i++)
			{
				// Names are matched to inputs by index, so -d needs at least as many entries as
				// -i; bytes become text in the platform default charset.
				documentos[i] = new String(Base64.getDecoder().decode(documentos[i].getBytes()));

				if (verbose != 0)
				{
					System.out.println(String.format("Pag. Atual=[%d] - Processando documento [%d]:%s", numeroPagina, i + 1, documentos[i]));
				}

				File file = new File(inputFilesPDF[i]);
				PDDocument pdfDocument = PDDocument.load(file);

				pdfDocument.setAllSecurityToBeRemoved(true);

				// Cria um outline com o nome do documento decodificado (Lista de marcadores no
				// acrobat)
				PDDocumentOutline outline = new PDDocumentOutline();
				// Replaces any existing outline, leaving only the bookmark added below.
				pdfDocument.getDocumentCatalog().setDocumentOutline(outline);
				PDPage firstPage = pdfDocument.getPages().get(0);

				if (firstPage != null)
				{
					PDOutlineItem bookmark = new PDOutlineItem();
					bookmark.setTitle(documentos[i]);
					bookmark.setDestination(firstPage);
					outline.addFirst(bookmark);
				}

				for (PDPage page : pdfDocument.getPages())
				{
					PDRectangle pageSize = page.getMediaBox();

					// Appends after the existing content with compression on and the graphics
					// state reset, so the page's own transforms do not shift the footer.
					PDPageContentStream cs = new PDPageContentStream(pdfDocument, page, PDPageContentStream.AppendMode.APPEND, true, true);

					// TEXTO: NOME DOCUMENTO
					String texto = String.format("%s         SEI %s / pg. %d", documentos[i], processo, numeroPagina);
					// Widths come in thousandths of the font size: 30000 units at size 10 give 300
					// points, so a 595-point-wide page gets x = 147.5.
					float expectedStringWidth = fonte.getStringWidth(texto) / 1000 * fonteTamanho;
					float centralizar = (pageSize.getWidth() - expectedStringWidth) / 2;
					cs.beginText();
					cs.setFont(fonte, fonteTamanho);
					cs.setNonStrokingColor(190, 190, 190);
					cs.setTextMatrix(Matrix.getTranslateInstance(centralizar, 10));
					cs.showText(texto);
					cs.endText();

					cs.close();

					numeroPagina++;
				}
				pdfDocument.save(inputFilesPDF[i]);
				pdfDocument.close();
				// The merger reads the file just saved, so it includes the footer and bookmark.
				pdfMerger.addSource(inputFilesPDF[i]);
			}

			pdfMerger.setDestinationFileName(outputFilePDF);
			pdfMerger.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());

		}
		catch (Exception ex)
		{
			// Reports the document being handled when the failure happened, as long as i still
			// indexes into the names.
			if (i < documentos.length)
			{
				System.out.println("<INFRA_VALIDACAO>" + "Erro na manipula\u00e7\u00e3o do documento \"" + documentos[i] + "\".</INFRA_VALIDACAO>");
			}
			ex.printStackTrace();
		}
	}
}
