// Stand-in for the maker's library, written for this project: JSON serialization of public fields on Jackson.
package art.library.interop.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Objects;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Serialization {

    private static final ObjectMapper mapper = new ObjectMapper()
            .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
            .setVisibility(PropertyAccessor.FIELD, Visibility.PUBLIC_ONLY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    public static Object deserialize(Class<?> clazz, File file) throws Exception {
        return mapper.readValue(file, clazz);
    }

    public static Object deserialize(Class<?> clazz, String json) throws Exception {
        return mapper.readValue(json, clazz);
    }

    public static String toPrettyString(Object object) throws Exception {
        return mapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
    }

    public static Object clone(Object object) {
        try {
            return object == null ? null : mapper.readValue(mapper.writeValueAsString(object), object.getClass());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public static boolean equals(Object object1, Object object2) {
        return Objects.equals(mapper.valueToTree(object1), mapper.valueToTree(object2));
    }

    public static byte[] compress(Object object) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            mapper.writeValue(gzip, object);
        }
        return bytes.toByteArray();
    }

    public static Object decompress(Class<?> clazz, byte[] data) throws Exception {
        try (GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return mapper.readValue(gzip, clazz);
        }
    }
}
