/*
 * Tests the signed file links of LisheaneDocumentHttpHandler. It writes an export file and a sale
 * attachment under a temporary files root, then builds links for the admin user with filePath and
 * attachementPath. Each link runs through a fake exchange that records the status, body and
 * content type. The test expects 200 for valid links, 403 when the token payload was changed, and
 * 404 for a signed link to a file that does not exist.
 */
package lish.report;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import lish.LisheaneTestSupport;
import lish.backend.sync.FileUtil;
import lish.backend.sync.FileUtil.FileCategory;
import lish.model.admin.User;
import lish.model.document.DocumentView;

import org.junit.Test;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.repository.query.By;

public class LisheaneDocumentHttpHandlerTest {

	@Test
	public void signedLinksGiveTheFileOnlyWithTheRightToken() throws Exception {
		// The files root must be set before callAs so that both files land in the temporary
		// directory.
		Configuration.set("LisheaneFiles", Files.createTempDirectory("lisheane").toString());
		User admin = LisheaneTestSupport.callAs(() -> {
			Files.writeString(new File(FileCategory.out.getDirectory(true).get(), "export.json").toPath(), "{}");
			// The path Sale/1001 matches the DocumentType.Sale and "1001" passed to
			// attachementPath below.
			File saleDirectory = FileUtil.getDirectory(FileUtil.getDirectory("Sale", true), "1001", true).get();
			Files.writeString(new File(saleDirectory, "beleg.pdf").toPath(), "%PDF");
			return Backend.find(User.class, By.field(User.$.login, "Admin")).get(0);
		}, "admin");

		String path = LisheaneDocumentHttpHandler.filePath(admin, "export.json");
		Exchange exchange = get(path);
		assertEquals(200, exchange.status);
		assertEquals("{}", exchange.body);

		Exchange attachement = get(LisheaneDocumentHttpHandler.attachementPath(admin, DocumentView.DocumentType.Sale, "1001", "beleg.pdf"));
		assertEquals(200, attachement.status);
		assertEquals("application/pdf", attachement.contentType);

		// the token of export.json with the payload changed to another file
		String[] parts = path.substring(path.indexOf("jwt=") + 4).split("\\.");
		// The middle part of the token is Base64url-decoded, and the file name in it is swapped.
		String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("export.json", "other.json");
		// The changed payload is re-encoded without padding and joined with the original first and
		// last parts. 403 rather than 404 is expected even though other.json does not exist.
		String forged = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
		assertEquals(403, get("/file/other.json?jwt=" + forged).status);

		assertEquals(404, get(LisheaneDocumentHttpHandler.filePath(admin, "missing.json")).status);
	}

	/**
	 * The handler runs synchronously, so the exchange holds the response as soon as handle
	 * returns.
	 */
	private static Exchange get(String link) {
		Exchange exchange = new Exchange(link);
		new LisheaneDocumentHttpHandler().handle(exchange);
		return exchange;
	}

	private static class Exchange extends MjHttpExchange {
		private final String path;
		private final Map<String, List<String>> parameters;
		private int status;
		private String body, contentType;

		public Exchange(String link) {
			// Each link must contain '?'. The path is everything before it.
			int pos = link.indexOf('?');
			this.path = link.substring(0, pos);
			// pos + 5 skips "?jwt=", so jwt must be the first and only parameter. For
			// "/file/x?jwt=abc", pos is 7 and the token starts at index 12, giving "abc".
			this.parameters = Map.of("jwt", List.of(link.substring(pos + 5)));
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public InputStream getRequest() {
			return null;
		}

		@Override
		public Map<String, ? extends Collection<String>> getParameters() {
			return parameters;
		}

		@Override
		public void sendResponse(int statusCode, byte[] bytes, String contentType) {
			// Byte responses are decoded as UTF-8 so that the test can compare the body as a
			// string.
			sendResponse(statusCode, new String(bytes, StandardCharsets.UTF_8), contentType);
		}

		@Override
		public void sendResponse(int statusCode, String body, String contentType) {
			this.status = statusCode;
			this.body = body;
			this.contentType = contentType;
		}

		@Override
		public boolean isResponseSent() {
			// The status stays 0 until one of the sendResponse methods stores a code.
			return status > 0;
		}
	}
}
