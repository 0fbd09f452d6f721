/*
 * Renders a document to a PDF byte array with the com.lowagie library. print builds the page from
 * top to bottom: a two-column head with sender and address, a heading with the document type and
 * number, the date, optional subject and header text, a positions table, the total lines for
 * business documents and the footers. The cell, header, number and money helpers keep cells and
 * number formats uniform. Font size and layout choices come from DocumentPrintFormat, with the
 * firm name from Settings as the fallback sender.
 */
package lish.report;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;

import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentView;

import org.minimalj.security.Subject;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Prints a document as PDF: letterhead, address, title with number and date, subject and texts,
 * the positions and, for priced documents, the total and VAT lines. Layout from
 * DocumentPrintFormat.
 */
public class DocumentPdfGenerator {

	/**
	 * Day, month and four-digit year, separated by dots.
	 */
	private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	/**
	 * The link under which the stored PDF of a document is served.
	 */
	public static String getSrc(Class<?> clazz, String number, String fileName) {
		// The path is built for the user of the current subject, so it needs a logged-in user; the
		// class picks the document type.
		return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), DocumentView.DocumentType.valueOf(clazz), number, fileName);
	}

	public byte[] print(Document<?, ?> document) {
		DocumentPrintFormat format = DocumentPrintFormat.get();
		// Without a configured size the body uses 10 points; bold uses the same size and the title
		// 4 points more, which gives 14 for the default.
		int fontSize = format.fontSize != null ? format.fontSize : 10;
		Font font = new Font(Font.HELVETICA, fontSize);
		Font bold = new Font(Font.HELVETICA, fontSize, Font.BOLD);
		Font title = new Font(Font.HELVETICA, fontSize + 4, Font.BOLD);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A4 with 56-point margins on every side.
		com.lowagie.text.Document pdf = new com.lowagie.text.Document(PageSize.A4, 56, 56, 56, 56);
		// The writer must be attached before open so that every added element is written into out.
		PdfWriter.getInstance(pdf, out);
		pdf.open();

		// An empty letterhead falls back to the firm name from Settings.
		String sender = !StringUtils.isEmpty(format.letterhead) ? format.letterhead : Settings.get().name;
		PdfPTable head = new PdfPTable(2);
		head.setWidthPercentage(100);
		PdfPCell senderCell = cell(sender, font, Element.ALIGN_LEFT);
		PdfPCell addressCell = cell(document.address, font, Element.ALIGN_LEFT);
		// Pushes the address 40 points down within its cell.
		addressCell.setPaddingTop(40);
		// The left setting puts the address in the left column; any other value, including null,
		// puts it on the right.
		if (format.addressPosition == DocumentPrintFormat.AddressPosition.left) {
			head.addCell(addressCell);
			head.addCell(senderCell);
		} else {
			head.addCell(senderCell);
			head.addCell(addressCell);
		}
		pdf.add(head);

		Paragraph heading = new Paragraph(Resources.getString(document.getClass()) + " " + document.number, title);
		heading.setSpacingBefore(30);
		pdf.add(heading);
		pdf.add(new Paragraph(Resources.getString("DocumentPdf.date") + " " + (document.date != null ? DATE_FORMAT.format(document.date) : ""), font));

		// Only documents with texts have a subject, header and footer; for others texts stays null
		// and all three are skipped.
		Document.DocumentTexts texts = document instanceof Document.DocumentWithTexts d ? d.getDocumentTexts() : null;
		if (texts != null && !StringUtils.isEmpty(texts.subject)) {
			pdf.add(new Paragraph(texts.subject, bold));
		}
		if (texts != null && !StringUtils.isEmpty(texts.header)) {
			pdf.add(new Paragraph(texts.header, font));
		}

		boolean priced = document instanceof BusinessDocument;
		// Relative column widths: business documents get seven columns (position, number, text,
		// quantity, price, discount, value) and others four, and the header calls below must add
		// exactly as many cells.
		PdfPTable table = priced ? new PdfPTable(new float[] { 1, 2, 7, 1.5f, 2, 1.5f, 2 }) : new PdfPTable(new float[] { 1, 2, 9, 2 });
		table.setWidthPercentage(100);
		table.setSpacingBefore(15);
		// The first row repeats at the top of each page the table spans.
		table.setHeaderRows(1);
		header(table, bold, "DocumentPdf.pos", "DocumentPdf.number", "DocumentPdf.text", "DocumentPdf.qty");
		if (priced) {
			header(table, bold, "DocumentPdf.price", "DocumentPdf.discount", "DocumentPdf.value");
		}
		// The counter numbers only non-business positions; business positions print their own
		// position text.
		int pos = 1;
		for (DocumentPosition<?, ?> position : document.positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			if (position instanceof BusinessPosition<?, ?> businessPosition) {
				table.addCell(cell(businessPosition.getPositionText(), font, Element.ALIGN_LEFT));
				table.addCell(cell(article != null ? article.number : "", font, Element.ALIGN_LEFT));
				table.addCell(cell(businessPosition.text, font, Element.ALIGN_LEFT));
				table.addCell(cell(number(position.qty), font, Element.ALIGN_RIGHT));
				table.addCell(cell(money(businessPosition.price), font, Element.ALIGN_RIGHT));
				// The discount shows, with a percent sign, only when it is set and not zero.
				table.addCell(cell(businessPosition.discount != null && businessPosition.discount.signum() != 0 ? number(businessPosition.discount) + "%" : "", font, Element.ALIGN_RIGHT));
				table.addCell(cell(money(businessPosition.getDisplayValue()), font, Element.ALIGN_RIGHT));
			} else {
				// Plain positions print the article name in place of a free text.
				table.addCell(cell(String.valueOf(pos), font, Element.ALIGN_LEFT));
				table.addCell(cell(article != null ? article.number : "", font, Element.ALIGN_LEFT));
				table.addCell(cell(article != null ? article.name : "", font, Element.ALIGN_LEFT));
				table.addCell(cell(number(position.qty), font, Element.ALIGN_RIGHT));
			}
			pos++;
		}
		pdf.add(table);

		// Totals sit in a right-aligned table of 60% width, and each value is prefixed by the
		// currency when one is set.
		if (document instanceof BusinessDocument<?, ?> businessDocument) {
			PdfPTable totals = new PdfPTable(new float[] { 8, 2 });
			totals.setWidthPercentage(60);
			totals.setHorizontalAlignment(Element.ALIGN_RIGHT);
			totals.setSpacingBefore(10);
			for (BusinessDocument.TotalLine line : businessDocument.getTotalLines()) {
				totals.addCell(cell(line.text, bold, Element.ALIGN_LEFT));
				totals.addCell(cell((businessDocument.currency != null ? businessDocument.currency + " " : "") + money(line.value), bold, Element.ALIGN_RIGHT));
			}
			pdf.add(totals);
		}

		// The document's own footer comes before the footer from the print format.
		if (texts != null && !StringUtils.isEmpty(texts.footer)) {
			Paragraph footer = new Paragraph(texts.footer, font);
			footer.setSpacingBefore(15);
			pdf.add(footer);
		}
		if (!StringUtils.isEmpty(format.footer)) {
			Paragraph footer = new Paragraph(format.footer, font);
			footer.setSpacingBefore(15);
			pdf.add(footer);
		}
		// Closing finishes the PDF; the bytes are complete only after this call.
		pdf.close();
		return out.toByteArray();
	}

	private static void header(PdfPTable table, Font font, String... keys) {
		for (String key : keys) {
			PdfPCell cell = cell(Resources.getString(key), font, Element.ALIGN_LEFT);
			// Header cells keep only a bottom line, which separates them from the rows.
			cell.setBorder(PdfPCell.BOTTOM);
			table.addCell(cell);
		}
	}

	private static PdfPCell cell(String text, Font font, int alignment) {
		// Null text prints as an empty cell, and cells have no border.
		PdfPCell cell = new PdfPCell(new Phrase(text != null ? text : "", font));
		cell.setBorder(PdfPCell.NO_BORDER);
		cell.setHorizontalAlignment(alignment);
		return cell;
	}

	private static String number(BigDecimal value) {
		// Trailing zeros are dropped without scientific notation: 2.500 gives "2.5" and 10.000
		// gives "10".
		return value != null ? value.stripTrailingZeros().toPlainString() : "";
	}

	private static String money(BigDecimal value) {
		// Two decimals rounded half up, with thousands grouped by an apostrophe: 1234567.891 gives
		// "1'234'567.89".
		return value != null ? String.format(java.util.Locale.ROOT, "%,.2f", value).replace(',', '\'') : "";
	}
}
