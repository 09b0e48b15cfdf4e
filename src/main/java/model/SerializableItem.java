/*
 * An empty base type that combines Identifiable with Java Serializable and adds no members.
 */
package model;

import app.serialization.core.Identifiable;

import java.io.Serializable;

public class SerializableItem implements Identifiable, Serializable {
}
