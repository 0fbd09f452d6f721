/*
 * Serves stored files and document attachments over HTTP through signed links, using a P-256 key
 * pair created once in the static initializer. filePath and attachementPath sign a payload of the
 * user id, the tenant and the path parts, and append it as a jwt query parameter. handle verifies
 * that token with the same key pair, rebuilds the user's subject from the payload, finds the file
 * in the output or attachment directory and returns its bytes. The current Subject is set for the
 * read and the file lookup, and is cleared again in a finally block.
 */
package lish.report;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Optional;
import java.util.logging.Logger;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class LisheaneDocumentHttpHandler implements MjHttpHandler {
	private static final Logger LOG = Logger.getLogger(LisheaneDocumentHttpHandler.class.getName());

	public static final String PATH_FILE = "/file/";
	public static final String ATTACHMENT_FILE = "/attachment/";

	/**
	 * The key pair and its signer and verifier are filled once by the static initializer; the
	 * verifier holds only the public half.
	 */
	private static ECKey jwk = null;
	private static ECKey jwkPublic = null;
	private static JWSSigner jwsSigner = null;
	private static JWSVerifier verifier = null;

	// the key pair is generated at startup, so signed links are only valid until restart
	static {
		try {
			jwk = new ECKeyGenerator(Curve.P_256).keyID(LisheaneDocumentHttpHandler.class.getSimpleName()).generate();
			jwkPublic = jwk.toPublicJWK();;
			jwsSigner = new ECDSASigner(jwk);
			verifier = new ECDSAVerifier(jwkPublic);
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}		
	}
	
	public LisheaneDocumentHttpHandler() {
		// Registers pdf so that handle can map a .pdf extension to application/pdf.
		Resources.addMimeType("pdf", "application/pdf");
	}
	
	/**
	 * Example: a user with id 7 and tenant 2 asking for report.pdf gets /file/report.pdf?jwt=…,
	 * whose signed payload is "7,2,report.pdf".
	 */
	public static String filePath(User user, String name) {
		try {
			Object userId = user.getId();
			Integer tenant = user.tenant;
			JWSObject jwsObject = new JWSObject(
					new JWSHeader.Builder(JWSAlgorithm.ES256).
					keyID(jwk.getKeyID()).
					build(),
					new Payload(userId + "," + tenant + "," + name));

			jwsObject.sign(jwsSigner);
			
			return PATH_FILE + name + "?jwt=" + jwsObject.serialize();			
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The payload order is user id, tenant, document type, number, name, which handle splits into
	 * five parts; handle reads only the payload, not the URL path segments.
	 */
	public static String attachementPath(User user, DocumentView.DocumentType documentType, String number, String name) {
		try {
			Object userId = user.getId();
			Integer tenant = user.tenant;
			JWSObject jwsObject = new JWSObject(
					new JWSHeader.Builder(JWSAlgorithm.ES256).
					keyID(jwk.getKeyID()).
					build(),
					new Payload(userId + "," + tenant + "," + documentType + "," + number + "," + name));

			jwsObject.sign(jwsSigner);
			
			return ATTACHMENT_FILE + documentType + "/" + number + "/" + name + "?jwt=" + jwsObject.serialize();
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void handle(MjHttpExchange exchange) {
		String path = exchange.getPath();
		boolean isFile = path.startsWith(PATH_FILE);
		boolean isAttachement = path.startsWith(ATTACHMENT_FILE);
		if (isFile || isAttachement) {
			try {
				String jwt = exchange.getParameter("jwt");
				// A missing token answers not found rather than forbidden.
				if (jwt == null) {
					exchange.sendNotfound();
					return;
				}
				JWSObject jwsObject = JWSObject.parse(jwt);
				// A token signed with a different key, including one issued before a restart,
				// fails here.
				if (!jwsObject.verify(verifier)) {
					exchange.sendForbidden();
					return;
				}
				// The name comes last and may itself contain commas.
				String[] payloadStrings = jwsObject.getPayload().toString().split(",", isFile ? 3 : 5);
				
				// Single-tenant stores keep tenant 0 and ignore the tenant in the payload.
				Integer tenant = 0;
				if (LisheaneRepository.isMultiTenant()) {
					// the tenant must be set before the user can be read
					tenant = Integer.parseInt(payloadStrings[1]);
					User tempUser = new User();
					tempUser.tenant = tenant;
					Subject.setCurrent(new Subject(tempUser));
				}
				// A malformed id or tenant throws NumberFormatException, which the generic catch
				// turns into a 500 response.
				User user = Backend.read(User.class, Integer.parseInt(payloadStrings[0]));
				if (user != null) {
					user.tenant = tenant;
					try {
						Subject.setCurrent(new Subject(user));
	
						File file = null;
						if (isFile) {
							Optional<File> directory = FileUtil.FileCategory.out.getDirectory(false);
							if (directory.isPresent()) {
								file = new File(directory.get(), payloadStrings[2]);
							}
						} else if (isAttachement) {
							// valueOf throws for an unknown type name, which also ends as a 500
							// response.
							String directoryName = DocumentView.DocumentType.valueOf(payloadStrings[2]).name();
							Optional<File> documentClassDirectory = FileUtil.getDirectory(directoryName, false);
							Optional<File> documentNumberDirectory = FileUtil.getDirectory(documentClassDirectory, payloadStrings[3], false);
							if (documentNumberDirectory.isPresent()) {
								file = new File(documentNumberDirectory.get(), payloadStrings[4]);
							}
						}
	
						if (file != null && file.exists()) {
							String mimeType = null;
							// Example: "a.pdf" gives pos 1 and extension pdf; ".pdf" (pos 0) and
							// "a." (dot as last character) get no extension.
							int pos = file.getName().lastIndexOf('.');
							if (pos > 0 && pos < file.getName().length() - 1) {
								mimeType = Resources.getMimeType(file.getName().substring(pos + 1));
							}
							if (mimeType == null) {
								LOG.warning("Unbekannter mimeType: '" + mimeType + "'. Daten werden in den meisten Browsern heruntergeladen, nicht embedded!");
								// Without a known type, the bytes are still sent, as a generic
								// binary type.
								mimeType = "application/x-binary";
							}
							byte[] data = Files.readAllBytes(file.toPath());
							exchange.sendResponse(200, data, mimeType);
						} else {
							exchange.sendNotfound();
						}					
					} finally {
						// Clears the subject even when reading or sending fails, so the user's
						// subject does not stay set after this request.
						Subject.setCurrent(null);
					}
				} else {
					exchange.sendForbidden();
				}
			} catch (JOSEException | ParseException e) {
				// Malformed tokens or signature errors answer not found.
				exchange.sendNotfound();
			} catch (Exception x) {
				exchange.sendResponse(500, x.getMessage(), "text/plain");
			}
		}
	}
}
