/*
 * Immutable value for one recording. It is Serializable so that lists of it can travel in a
 * fragment's argument Bundle.
 */
package com.mellalin.autorecordphonecalls.model;

import java.io.File;
import java.io.Serializable;

/**
 * One recording: its file and what the file name tells, number, type (0 incoming, 1 outgoing)
 * and date, plus whether the user marked it favorite.
 */
public class Record implements Serializable {
    private final File file;
    private final String number;
    /**
     * 0 for incoming and 1 for outgoing, the same values CallBroadcastReceiver assigns.
     */
    private final int type;
    /**
     * Milliseconds since the epoch. RecordsLoader sorts on it and compares it with the auto delete
     * cutoff, and the list shows it as date and time.
     */
    private final long date;
    private final boolean favorite;

    public Record(File file, String number, int type, long date, boolean favorite) {
        this.file = file;
        this.number = number;
        this.type = type;
        this.date = date;
        this.favorite = favorite;
    }

    public File getFile() {
        return file;
    }

    public String getNumber() {
        return number;
    }

    public int getType() {
        return type;
    }

    public long getDate() {
        return date;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
