// Stand-in for the ring vendor SDK's com.lm.sdk.inter.IHistoryListener: answers of the simulated
// ring to LmAPI.READ_HISTORY, one progress call per stored record.
package com.lm.sdk.inter;

import com.lm.sdk.mode.HistoryDataBean;

public interface IHistoryListener {
    /** progress in percent (0..100) with the record just read. */
    void progress(double progress, HistoryDataBean bean);

    void success();

    void noNewDataAvailable();

    void error(int code);
}
