/*
 * Concrete AbstractTypeBase; DEFAULT_INSTANCE is built once, at class load, from a new default
 * FactoryConfig and shared through that field.
 */
package app.serialization.core;

import app.serialization.config.FactoryConfig;

public class BasicTypeRegistry
    extends AbstractTypeBase
{

    public static final BasicTypeRegistry DEFAULT_INSTANCE = new BasicTypeRegistry(new FactoryConfig());

    private static final Class<?>[] THROWABLE_ARRAY = new Class<?>[] {
        Throwable.class };

    public BasicTypeRegistry(FactoryConfig config) {
        super(config);
    }

}
