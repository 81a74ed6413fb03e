package net.dorrilin.rowland.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An inbox message. The screens read and write the rows with raw SQL only: read, anonymous and
 * deleted hold 0 or 1, date is the server's "yyyy-MM-dd HH:mm:ss" text (sorted as text), and
 * audioLength is in seconds, 0 without audio.
 */
@DatabaseTable(tableName = "Message")
public class Message {
    @DatabaseField(id = true, columnName = "_id")
    private int id;

    @DatabaseField
    private String sender;

    @DatabaseField
    private String date;

    @DatabaseField
    private String subject;

    @DatabaseField
    private String regarding;

    @DatabaseField
    private String content;

    @DatabaseField
    private String plainText;

    @DatabaseField
    private int read;

    @DatabaseField
    private int anonymous;

    @DatabaseField
    private int deleted;

    @DatabaseField(canBeNull = false)
    private double audioLength;
}
