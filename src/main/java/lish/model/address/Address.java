package lish.model.address;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * A postal address: the name lines, the street and zip/city. A document keeps it as text
 * (toLine), of(String) reads such a text back.
 */
public class Address {
	public static final Address $ = Keys.of(Address.class);

	private static final Pattern ZIP_CITY = Pattern.compile("^((?:[A-Z]{1,2}-)?\\d{4,5})\\s+(.+)$");

	@Size(500)
	@Searched
	public String names;

	@Size(100)
	public String street;

	@Size(10)
	public String zip;

	@Size(60)
	@Searched
	public String city;

	public String getZipCity() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "zipCity", $.zip, $.city);
		if (StringUtils.isBlank(zip)) {
			return city;
		} else if (StringUtils.isBlank(city)) {
			return zip;
		} else {
			return zip + " " + city;
		}
	}

	/**
	 * The address as text: name lines, street and zip/city, one per line, empty parts left out.
	 */
	public String toLine() {
		List<String> lines = new ArrayList<>();
		for (String line : new String[] { names, street, getZipCity() }) {
			if (!StringUtils.isBlank(line)) {
				lines.add(line.trim());
			}
		}
		return lines.isEmpty() ? null : String.join("\n", lines);
	}

	/**
	 * Reads an address text: the last line is zip/city when it starts with a zip, the line
	 * before it the street, all lines above are the names.
	 */
	public static Address of(String text) {
		Address address = new Address();
		if (StringUtils.isBlank(text)) {
			return address;
		}
		List<String> lines = new ArrayList<>();
		for (String line : text.split("\\R")) {
			if (!StringUtils.isBlank(line)) {
				lines.add(line.trim());
			}
		}
		if (!lines.isEmpty()) {
			Matcher matcher = ZIP_CITY.matcher(lines.get(lines.size() - 1));
			if (matcher.matches()) {
				address.zip = matcher.group(1);
				address.city = matcher.group(2);
				lines.remove(lines.size() - 1);
				if (lines.size() > 1) {
					address.street = lines.remove(lines.size() - 1);
				}
			}
		}
		if (!lines.isEmpty()) {
			address.names = String.join("\n", lines);
		}
		return address;
	}
}
