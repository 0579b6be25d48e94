package com.fenvelia.mobilock.nuovo.sdk.internal.db;

import com.fenvelia.mobilock.nuovo.sdk.internal.models.NuovoDownload;

import java.util.ArrayList;
import java.util.List;

/**
 * All methods here block the caller. getByStatusIn takes the row cap first, then the accepted
 * statuses.
 */
public interface NuovoDownloadDao {

    void insertDownload(NuovoDownload download);

    void updateDownload(NuovoDownload download);

    NuovoDownload findByKey(String downloadKey);

    NuovoDownload getById(long downloadId);

    NuovoDownload getByKey(String downloadKey);

    List<NuovoDownload> getByStatusIn(int limit, ArrayList<String> statusList);
}
