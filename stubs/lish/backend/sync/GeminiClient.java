// Stand-in for the Gemini web API (an AI model that reads bills); it extracts nothing and answers with an empty JSON object.
package lish.backend.sync;

public class GeminiClient {

	public static String generateContent(String apiKey, String prompt, String mimeType, byte[] content) {
		if (apiKey == null || apiKey.isEmpty()) {
			throw new IllegalStateException("No API key");
		}
		return "{}";
	}
}
