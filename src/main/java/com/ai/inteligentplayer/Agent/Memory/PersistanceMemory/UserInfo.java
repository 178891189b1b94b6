package com.ai.inteligentplayer.Agent.Memory.PersistanceMemory;

import java.io.Serializable;

/**
 * Serialized like the other persisted types, so field changes affect loading saved user data.
 */
public class UserInfo implements Serializable
{
    // This members will be saved.
    public String UserName;
}
