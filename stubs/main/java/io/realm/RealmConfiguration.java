// Stand-in for Realm Java's io.realm.RealmConfiguration (Realm's native library exists only for
// Android processors). Names the in-memory database by the path the file would have on a phone:
// the app's files directory plus the configured name.
package io.realm;

import java.io.File;

public class RealmConfiguration {

    private final String path;

    private RealmConfiguration(String path) {
        this.path = path;
    }

    String getPath() {
        return path;
    }

    public static class Builder {
        private final File directory;
        private String fileName = "default.realm";

        public Builder() {
            directory = Realm.applicationContext().getFilesDir();
        }

        public Builder name(String filename) {
            this.fileName = filename;
            return this;
        }

        /** The in-memory database has no stored schema, so there is never a migration to skip. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, fileName).getAbsolutePath());
        }
    }
}
