/*
 * Writes MessageEntity objects into an ObjectBox store with one native call per put. Property ids
 * come once from MessageEntityInfo into static fields. put passes text, image and time only when
 * they are non-null, always passes both long ids, and stores the returned id on the entity.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.BoxStore;
import io.objectbox.Cursor;
import io.objectbox.Transaction;
import io.objectbox.annotation.apihint.Internal;
import io.objectbox.internal.CursorFactory;

import java.util.Date;

public final class MessageEntityCursor extends Cursor<MessageEntity> {
    private final static MessageEntityInfo.MessageEntityIdGetter idGetter = MessageEntityInfo.idGetter;
    private final static int conversationIdProperty = MessageEntityInfo.conversationIdProperty.id;
    private final static int ownerIdProperty = MessageEntityInfo.ownerIdProperty.id;
    private final static int textProperty = MessageEntityInfo.textProperty.id;
    private final static int imageProperty = MessageEntityInfo.imageProperty.id;
    private final static int timeProperty = MessageEntityInfo.timeProperty.id;

    public MessageEntityCursor(Transaction tx, long cursor, BoxStore boxStore) {
        super(tx, cursor, MessageEntityInfo.entityId, boxStore);
    }

    @Override
    public long getId(MessageEntity entity) {
        return idGetter.getId(entity);
    }

    @Override
    public long put(MessageEntity entity) {
        String textStr = entity.getText();
        // A property id of 0 tells the call to skip that slot, so null text or a null image is not
        // written.
        int textOffset = textStr != null ? textProperty : 0;
        String imageStr = entity.getImage();
        int imageOffset = imageStr != null ? imageProperty : 0;
        Date timeDate = entity.getTime();
        int timeOffset = timeDate != null ? timeProperty : 0;
        // conversationId and ownerId always carry their real property ids, so they are written
        // even when they are 0. time is sent as epoch milliseconds, so a Date of 5000 ms becomes
        // 5000L.
        long id = collect313311(this.cursor, entity.getId(), 3, textOffset, textStr, imageOffset, imageStr, 0, null, 0, null, conversationIdProperty, entity.getConversationId(), ownerIdProperty, entity.getOwnerId(), timeOffset, timeOffset != 0 ? timeDate.getTime() : 0L, 0, 0, 0, 0, 0, 0, 0, 0.0F, 0, 0.0);
        // The returned id replaces the entity's id, so a later put of the same object updates it
        // instead of adding a new one.
        entity.setId(id);
        return id;
    }

    @Internal
    static final class MessageEntityCursorFactory implements CursorFactory<MessageEntity> {
        @Override
        public Cursor<MessageEntity> createCursor(Transaction tx, long cursor, BoxStore boxStore) {
            return new MessageEntityCursor(tx, cursor, boxStore);
        }
    }
}
