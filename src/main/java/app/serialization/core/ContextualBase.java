/*
 * Abstract ReadContext base; its nested DefaultContext builds a context from the given defaults
 * alone, passing null for the TypeDeserializerCache.
 */
package app.serialization.core;

import app.serialization.api.ReadContext;

public abstract class ContextualBase
    extends ReadContext
{

    protected ContextualBase(DeserializerDefaults defaults, TypeDeserializerCache cache) {
        super(defaults, cache);
    }

    public final static class DefaultContext extends ContextualBase {

        public DefaultContext(DeserializerDefaults defaults) {
            super(defaults, null);
        }
    }
}
