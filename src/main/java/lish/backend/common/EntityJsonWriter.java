/*
 * Turns an object into a tree of JSON-ready values and hands that tree to the framework's
 * JsonWriter for the text. The tree holds scalars, lists, and maps keyed by public field name, and
 * it is built by the recursive toJson. The skipNulls flag is passed down every level, so nested
 * entities also drop their empty fields.
 */
package lish.backend.common;

import java.lang.reflect.Field;
import java.time.temporal.Temporal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.util.FieldUtils;

/**
 * Writes entities (their public fields, lists and referenced entities) as JSON.
 */
public class EntityJsonWriter {

	/**
	 * @param skipNulls fields without value are left out
	 */
	public static String write(Object object, boolean skipNulls) {
		return new JsonWriter().write(toJson(object, skipNulls));
	}

	/**
	 * Scalars, temporals and arrays pass through unchanged, enums become their constant name and
	 * collections are converted element by element. Anything else is read field by field as an
	 * entity.
	 */
	private static Object toJson(Object value, boolean skipNulls) {
		if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Temporal) {
			return value;
		} else if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		} else if (value instanceof Collection) {
			return ((Collection<?>) value).stream().map(v -> toJson(v, skipNulls)).toList();
		} else if (value.getClass().isArray()) {
			return value;
		}
		Map<String, Object> map = new LinkedHashMap<>();
		for (Field field : value.getClass().getFields()) {
			if (FieldUtils.isStatic(field) || FieldUtils.isTransient(field)) {
				continue;
			}
			try {
				Object fieldValue = toJson(field.get(value), skipNulls);
				if (fieldValue != null || !skipNulls) {
					map.put(field.getName(), fieldValue);
				}
			} catch (IllegalAccessException x) {
				throw new RuntimeException(x);
			}
		}
		return map;
	}
}
