/*
 * Stores one profile attachment as an id and an image reference. An empty object can be made with
 * the no-argument constructor, and only the id can be changed afterwards.
 */
package com.lantafen.beans.objectbox;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;

@Entity
public class ProfileAttachmentEntity {

    @Id(assignable = true) private long id;
    private String image;

    public long getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public void setId(long id) {
        this.id = id;
    }

    public ProfileAttachmentEntity() {}

    public ProfileAttachmentEntity(long id, String image) {
        this.id = id;
        this.image = image;
    }
}
