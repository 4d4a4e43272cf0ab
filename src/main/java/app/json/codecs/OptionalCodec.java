/*
 * Writes and reads the four java.util optional types as plain JSON values. write emits the
 * contained value, or JSON null for an empty or null optional, and throws for any other type.
 * deserialize picks the optional type by comparing the target type with each class and wraps
 * whatever the parser returns, using the empty optional when that is null.
 */
package app.json.codecs;

import com.alibaba.fastjson.JSONException;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.OptionalLong;

public class OptionalCodec implements ObjectSerializer, ObjectDeserializer {

    public static OptionalCodec INSTANCE = new OptionalCodec();

    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if (object == null) {
            serializer.writeNull();
            return;
        }

        if (object instanceof Optional) {
            Optional optional = (Optional) object;
            // An empty Optional goes through serializer.write(null) rather than writeNull.
            Object value = optional.isPresent() ? optional.get() : null;
            serializer.write(value);
            return;
        }
        if (object instanceof OptionalDouble) {
            OptionalDouble doubleValue = (OptionalDouble) object;
            if (doubleValue.isPresent()) {
                double value = doubleValue.getAsDouble();
                serializer.write(value);

            } else {
                serializer.writeNull();
            }
            return;
        }

        if (object instanceof OptionalInt) {
            OptionalInt optional = (OptionalInt) object;
            if (optional.isPresent()) {
                int value = optional.getAsInt();
                // Int and long values are written straight to the output buffer, while the double
                // above goes through serializer.write.
                serializer.out.writeInt(value);
            } else {
                serializer.writeNull();
            }
            return;
        }

        if (object instanceof OptionalLong) {
            OptionalLong optional = (OptionalLong) object;
            if (optional.isPresent()) {
                long value = optional.getAsLong();
                serializer.out.writeLong(value);
            } else {
                serializer.writeNull();
            }
            return;
        }

        throw new JSONException("not support optional : " + object.getClass());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T deserialize(DefaultJSONParser parser, Type type, Object fieldName) {
        // The type is matched by identity, so only the exact OptionalInt class takes this branch.
        // A JSON null, or a value that castToInt turns into null, yields OptionalInt.empty().
        if (type == OptionalInt.class) {
            Integer intValue = TypeUtils.castToInt(parser.parseObject(Integer.class));

            if (intValue == null) {
                return (T) OptionalInt.empty();
            }

            return (T) OptionalInt.of(intValue.intValue());
        }

        if (type == OptionalLong.class) {
            Long value = TypeUtils.castToLong(parser.parseObject(Long.class));

            if (value == null) {
                return (T) OptionalLong.empty();
            }

            return (T) OptionalLong.of(value.longValue());
        }

        if (type == OptionalDouble.class) {
            Double value = TypeUtils.castToDouble(parser.parseObject(Double.class));

            if (value == null) {
                return (T) OptionalDouble.empty();
            }

            return (T) OptionalDouble.of(value.doubleValue());
        }

        // Any other type is treated as an Optional whose element type TypeUtils.unwrapOptional
        // extracts. That type is parsed, and a null result becomes Optional.empty(), since
        // Optional.of rejects null.
        Type itemType = TypeUtils.unwrapOptional(type);
        Object item = parser.parseObject(itemType);

        if (item == null) {
            return (T) Optional.empty();
        }

        return (T) Optional.of(item);
    }

    @Override
    public int getTokenType() {
        // LBRACE is reported as the expected token for every optional type.
        return JSONToken.LBRACE;
    }
}
