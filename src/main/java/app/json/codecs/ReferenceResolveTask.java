package app.json.codecs;

import com.alibaba.fastjson.JSONArray;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.FieldDeserializer;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 引用解析任务
 * <br>
 * 将解析得到的值设置到目标列表、Map或集合中
 * <p>
 * 该类继承自{@link FieldDeserializer}
 * </p>
 */
public final class ReferenceResolveTask extends FieldDeserializer {
    /**
     * 引用值需要设置到的列表
     */
    private final List list;

    /**
     * 在列表中的索引
     */
    private final int index;

    /**
     * 关联的JSON解析器
     */
    private final DefaultJSONParser parser;

    /**
     * 引用值需要设置到的Map
     */
    private final Map map;

    /**
     * Map的键
     */
    private final Object key;

    /**
     * 引用值需要添加到的集合
     */
    private final Collection collection;

    /**
     * 构造函数：用于列表场景
     *
     * <p>
     * 当引用需要设置到JSON数组的某个位置时使用
     * </p>
     *
     * @param parser JSON解析器实例
     * @param list   目标列表
     * @param index  在列表中的索引
     */
    public ReferenceResolveTask(DefaultJSONParser parser, List list, int index) {
        // Each constructor sets exactly one target: a list with an index, a map with a key, or a
        // collection. The other targets stay null.
        super(null, null);

        this.parser = parser;
        this.index = index;
        this.list = list;

        this.key = null;
        this.map = null;
        this.collection = null;
    }

    /**
     * 构造函数：用于Map场景
     *
     * <p>
     * 当引用需要设置到JSON对象的某个字段时使用
     * </p>
     *
     * @param map 目标Map
     * @param key Map中的键
     */
    public ReferenceResolveTask(Map map, Object key) {
        super(null, null);

        this.parser = null;
        // -1 marks the index as unused. Only the list constructor sets a real position.
        this.index = -1;
        this.list = null;

        this.key = key;
        this.map = map;
        this.collection = null;
    }

    /**
     * 构造函数：用于集合场景
     *
     * <p>
     * 当引用需要添加到集合中时使用
     * </p>
     *
     * @param collection 目标集合
     */
    public ReferenceResolveTask(Collection collection) {
        super(null, null);

        this.parser = null;
        this.index = -1;
        this.list = null;

        this.key = null;
        this.map = null;
        this.collection = collection;
    }

    /**
     * 解析任务执行方法
     *
     * <p>
     * 该方法在当前实现中为空实现，实际解析逻辑在setValue方法中
     * </p>
     *
     * @param parser     JSON解析器
     * @param object     待解析的对象
     * @param fieldName  字段名
     * @param typeSymbol 类型符号表
     */
    @Override
    public void parseField(DefaultJSONParser parser, Object object, Type fieldName, Map<String, Object> typeSymbol) {

    }

    /**
     * 设置解析值到目标容器中
     *
     * <p>
     * 根据构造时指定的目标容器（Map、集合或列表），将解析得到的值设置到相应位置
     * </p>
     *
     * @param currentObject 当前对象（上下文）
     * @param value         要设置的值
     */
    @Override
    public void setValue(Object currentObject, Object value) {
        Object arrayItem;
        // The checks run in order: map, then collection, then list. A collection target ignores
        // position, and every call appends one more element, duplicates included.
        if (map != null) {
            // 如果有Map容器，则设置到Map的指定键位置
            map.put(key, value);
        } else if (collection != null) {
            // 如果有集合容器，则添加到集合中
            collection.add(value);
        } else {
            // 否则设置到列表的指定索引位置
            list.set(index, value);
            // 如果列表是JSONArray类型，需要进行额外的数组类型转换处理
            if (list instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) list;
                // 获取JSONArray关联的数组
                Object relatedArray = jsonArray.getRelatedArray();
                // The related array is only written when its length is greater than index. A
                // shorter array is left as it is instead of throwing.
                if (relatedArray != null && Array.getLength(relatedArray) > index) {
                    // 如果JSONArray有组件类型，则进行类型转换
                    if (jsonArray.getComponentType() != null) {
                        // Only the list constructor sets parser, and only list tasks reach this
                        // line. The list keeps the uncast value; only the array slot gets the
                        // converted one.
                        arrayItem = TypeUtils.cast(value, jsonArray.getComponentType(), parser.getConfig());
                    } else {
                        arrayItem = value;
                    }
                    // 设置到关联数组的指定索引位置
                    Array.set(relatedArray, index, arrayItem);
                }
            }
        }
    }
}
