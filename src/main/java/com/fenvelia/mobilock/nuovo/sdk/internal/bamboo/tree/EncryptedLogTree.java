/*
 * Describes a log store that archives given files, supplies a SecretKey and reports a path.
 */
package com.fenvelia.mobilock.nuovo.sdk.internal.bamboo.tree;

import java.io.File;

import javax.crypto.SecretKey;

public interface EncryptedLogTree {
    void archiveFiles(File[] files, boolean force);

    SecretKey getEncryptionKey();

    String getPath();
}
