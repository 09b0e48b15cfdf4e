/*
 * Writes ProfileAttachmentEntity objects into an ObjectBox store. Besides the id the entity has
 * only one property, so put fills the first string slot with the image. It passes zeros for every
 * other slot of the collect call and then writes the returned id back to the entity. The factory
 * creates one cursor per transaction.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

public final class ProfileAttachmentEntityCursor extends Cursor<ProfileAttachmentEntity> {
    private final static ProfileAttachmentEntityInfo.ProfileAttachmentEntityIdGetter idGetter = ProfileAttachmentEntityInfo.idGetter;
    private final static int imageProperty = ProfileAttachmentEntityInfo.imageProperty.id;
    public ProfileAttachmentEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ProfileAttachmentEntityInfo.entityId, boxStore);
    }

    @Override
    public long getId(ProfileAttachmentEntity entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(ProfileAttachmentEntity entity) {
        String imageStr = entity.getImage();
        // When the image is null its property id becomes 0 and the value is skipped, which leaves
        // a stored object that holds only its id.
        int imageOffset = imageStr != null ? imageProperty : 0;
        long id = collect313311(this.cursor, entity.getId(), 3, imageOffset, imageStr, 0, null, 0, null, 0, null, 0, 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Copying the id back keeps the in-memory object tied to the stored one for later puts.
        entity.setId(id);
        return id;
    }

    @Internal
    static final class ProfileAttachmentEntityCursorFactory implements CursorFactory<ProfileAttachmentEntity> {
        @Override
        public Cursor<ProfileAttachmentEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ProfileAttachmentEntityCursor(tx, cursor, boxStore);
        }
    }
}
