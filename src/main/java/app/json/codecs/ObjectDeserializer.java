package app.json.codecs;

import com.alibaba.fastjson.parser.DefaultJSONParser;

import java.lang.reflect.Type;

/**
 * Implementations return a fixed code: OptionalCodec and NewInstanceDeserializer return 12,
 * DateCodec returns 2.
 */
public interface ObjectDeserializer {
    /**
     * 反序列化
     *
     * @param parser    解析器
     * @param type      目标类型
     * @param fieldName 字段名
     * @param <T>       返回的类型
     * @return 反序列化后的对象
     */
    <T> T deserialize(DefaultJSONParser parser, Type type, Object fieldName);

    int getTokenType();
}
