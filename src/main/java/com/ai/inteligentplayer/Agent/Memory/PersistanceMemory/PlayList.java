package com.ai.inteligentplayer.Agent.Memory.PersistanceMemory;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Saved with Java serialization and no fixed serialVersionUID, so adding, removing or renaming
 * fields can stop older saved lists from loading.
 */
public class PlayList implements Serializable
{
    // This members will be saved.
    public String Name; // this Name is full name to distinguish two play list.
    public long CreationTime;
    public boolean IsCreatedByUser; // if is created by user the value is true; otherwise it is false.
    public boolean ShowToUser;
    public ArrayList<String> Songs; // saved path of songs
}
