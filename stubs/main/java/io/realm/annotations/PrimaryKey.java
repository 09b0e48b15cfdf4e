// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: Realm's native library is built for
// Android processors only and cannot open a database on this JVM. The in-memory Realm in io.realm
// reads this annotation to find a model's primary key field.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
