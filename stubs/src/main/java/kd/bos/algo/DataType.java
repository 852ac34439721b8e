// Stand-in for the platform's kd.bos.algo.DataType: the type of a DataSet column (subclasses in kd.bos.algo.datatype).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.host.Values;

public abstract class DataType {
    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();

    private final String name;
    private final Class<?> javaType;

    protected DataType(String name, Class<?> javaType) {
        this.name = name;
        this.javaType = javaType;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    /** The type of a value, or null for null. */
    static DataType of(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof Date) {
            return TimestampType;
        }
        return StringType;
    }

    /** A value as rows keep it: floating and small numbers widened, references by id. */
    static Object normalize(Object v) {
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return ((kd.bos.dataentity.entity.DynamicObject) v).getPkValue();
        }
        return v;
    }

    /** The value converted to this type (kept as it is when it does not convert). */
    Object convert(Object v) {
        v = normalize(v);
        if (v == null || javaType.isInstance(v)) {
            return v;
        }
        try {
            if (javaType == String.class) {
                return Values.text(v);
            }
            if (javaType == Long.class) {
                return Values.decimal(v).longValueExact();
            }
            if (javaType == Integer.class) {
                return Values.decimal(v).intValueExact();
            }
            if (javaType == BigDecimal.class) {
                return Values.decimal(v);
            }
            if (javaType == Boolean.class) {
                return Values.bool(v);
            }
            if (javaType == Date.class) {
                return Values.date(v);
            }
        } catch (RuntimeException notConvertible) {
            return v;
        }
        return v;
    }
}
