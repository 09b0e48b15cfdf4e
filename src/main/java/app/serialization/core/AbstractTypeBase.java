/*
 * Base class that holds a FactoryConfig for its subclasses, inherits DeserializerDefaults and is
 * Serializable, so subclasses such as BasicTypeRegistry need only pass a config up.
 */
package app.serialization.core;

import java.io.Serializable;
import java.util.Map;

import app.serialization.api.NameKey;

import app.serialization.config.FactoryConfig;

public abstract class AbstractTypeBase
        extends DeserializerDefaults
        implements Serializable
{

    private static final Class<?> OBJECT_TYPE = Object.class;
    private static final Class<?> STRING_TYPE = String.class;
    private static final Class<?> CHAR_SEQUENCE_TYPE = CharSequence.class;
    private static final Class<?> ITERABLE_TYPE = Iterable.class;
    private static final Class<?> MAP_ENTRY_TYPE = Map.Entry.class;

    protected final FactoryConfig config;

    protected static final NameKey UNWRAPPED_ANNOTATION = new NameKey("@JsonUnwrapped");
    private static final Class<?> SERIALIZABLE_TYPE = Serializable.class;

     /**
      * Stores the given config as is, with no null check; the field is final, so it cannot be
      * replaced later.
      */
     protected AbstractTypeBase(FactoryConfig config)
    {
        this.config = config;
    }
}
