/*
 * Abstract base giving subclasses one shared zero-length DeserializerProvider array.
 */
package app.serialization.core;

public abstract class DeserializerDefaults
{

    protected final static DeserializerProvider[] EMPTY_ARRAY = new DeserializerProvider[0];
}
