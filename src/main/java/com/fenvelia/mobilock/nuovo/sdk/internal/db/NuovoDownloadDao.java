package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload;

import java.util.List;

/**
 * All methods here block the caller. getByStatusIn takes the download type first, then the
 * package names to leave out.
 */
public interface NuovoDownloadDao {

    void insertDownload(NuovoDownload download);

    void updateDownload(NuovoDownload download);

    void deleteDownload(NuovoDownload download);

    NuovoDownload findByKey(String downloadKey);

    NuovoDownload getById(long downloadId);

    NuovoDownload getByKey(String downloadKey);

    List<NuovoDownload> getByStatusIn(int type, List<String> excludedPackages);
}
