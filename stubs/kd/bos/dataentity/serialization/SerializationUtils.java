// Stand-in for the host platform's class kd.bos.dataentity.serialization.SerializationUtils.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * Objects to JSON text and back, and to Base64 text of their Java serialization and back.
 */
public class SerializationUtils {

	private SerializationUtils() {
	}

	/** Map keys are written as text, as JSON object keys are; typed reads give the declared key type. */
	public static String toJsonString(Object value) {
		return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
	}

	/** A Map comes back as a LinkedHashMap in the order of the text, as the host reads it. */
	public static <T> T fromJsonString(String json, Class<T> type) {
		if (type == Map.class) {
			return type.cast(JSON.parseObject(json, LinkedHashMap.class, Feature.OrderedField));
		}
		return JSON.parseObject(json, type);
	}

	@SuppressWarnings("unchecked")
	public static <T> List<T> fromJsonStringToList(String json, Class<?> type) {
		return (List<T>) JSON.parseArray(json, type);
	}

	public static String serializeToBase64(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot serialize " + value, e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static Object deSerializeFromBase64(String text) {
		if (text == null || text.isEmpty()) {
			return null;
		}
		byte[] bytes = Base64.getDecoder().decode(text);
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot deserialize the text", e);
		}
	}
}
