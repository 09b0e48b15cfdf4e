/*
 * Writes ConversationEntity objects into an ObjectBox store. Property ids are copied once from
 * ConversationEntityInfo into static fields. put pairs each non-null field with its id, makes one
 * native collect call and copies the returned id back onto the entity. The nested factory builds
 * this cursor for a transaction.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class ConversationEntityCursor extends Cursor<ConversationEntity> {
    private final static ConversationEntityInfo.ConversationEntityIdGetter idGetter = ConversationEntityInfo.idGetter;
    private final static int usernameProperty = ConversationEntityInfo.usernameProperty.id;
    private final static int profilePictureProperty = ConversationEntityInfo.profilePictureProperty.id;
    private final static int lastMessageTimeProperty = ConversationEntityInfo.lastMessageTimeProperty.id;
    public ConversationEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, ConversationEntityInfo.entityId, boxStore);
    }

    @Override
    public long getId(ConversationEntity entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(ConversationEntity entity) {
        String usernameStr = entity.getUsername();
        // A property id of 0 marks the slot as empty, so a null username is skipped rather than
        // stored. Every nullable field below follows the same pattern.
        int usernameOffset = usernameStr != null ? usernameProperty : 0;
        String profilePictureStr = entity.getProfilePicture();
        int profilePictureOffset = profilePictureStr != null ? profilePictureProperty : 0;
        Date lastMessageTimeDate = entity.getLastMessageTime();
        int lastMessageTimeOffset = lastMessageTimeDate != null ? lastMessageTimeProperty : 0;
        // Dates go in as epoch milliseconds, so a Date of 1000 ms is written as 1000L. A null date
        // is sent as id 0 with value 0L.
        long id = collect313311(this.cursor, entity.getId(), 3, usernameOffset, usernameStr, profilePictureOffset, profilePictureStr, 0, null, 0, null, lastMessageTimeOffset, lastMessageTimeOffset != 0 ? lastMessageTimeDate.getTime() : 0L, 0, 0L, 0, 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // Writing the id back lets a caller that put an entity with id 0 read the id the store
        // gave it.
        entity.setId(id);
        return id;
    }

    @Internal
    static final class ConversationEntityCursorFactory implements CursorFactory<ConversationEntity> {
        @Override
        public Cursor<ConversationEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new ConversationEntityCursor(tx, cursor, boxStore);
        }
    }
}
